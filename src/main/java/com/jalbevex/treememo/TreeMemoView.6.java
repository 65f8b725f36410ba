package com.jalbevex.treememo;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Surface-backed view that also hosts helper dialogs through the shared MenuDialog field, which
 * holds at most one dialog at a time.
 */
public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback  {
	MenuDialog dialog;
	AppGlobals notifier;
	MainActivity context;
	ViewFactory viewFactory;
	/**
	 * Builds and shows the manual dialog: an optional XML-manual button followed by one long
	 * bilingual text block. The Korean section comes first and the English section follows after
	 * "-끝-", as the header line promises.
	 */
	void showManual(){ 
		try {			
			// Read before any dialog work, because its value is spliced into the manual as the
			// "-phone:" contact line.
			String bookId = getBookId();
			// The previous dialog is reset and the field cleared before a new one is built, so
			// repeated calls never leave two MenuDialog instances referenced here.
			MenuDialog old = dialog;
			if(old!=null){
				old.reset();
				dialog = null;
			}
			dialog = new MenuDialog(context); 
			// Two slots are enough because the dialog body never holds more than the XML button
			// and the manual text.
			View[] dlv = new View[2];
			boolean exists = FileUtil.exists(notifier.storagePath+"dlaxm.dat");
			// the manual text goes after the XML button when that button is shown, else into the first slot
			int textIndex = 1;
			// The && short-circuits, so readInt only touches dlaxm.dat after exists() has
			// confirmed it, and the XML button appears only when the stored value is exactly 1.
			if(exists && FileUtil.readInt(notifier.storagePath+"dlaxm.dat",0)==1){ 
				Button b = viewFactory.createButton("XML열기 메뉴얼\n(XML Open Manual)");
				b.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Any exception from showXmlManual is caught and printed inside the click
						// handler, so it never leaves onClick and reaches the UI thread's event
						// loop.
						try{
							TreeMemoView.this.showXmlManual(false);
						}catch(Exception e ){e.printStackTrace();}
					}				
				});
				dlv[0] = b;
			} else {
				// With no XML button the text moves into slot 0, and dlv[1] stays null when the
				// array reaches dialog.show.
				textIndex = 0;
			}
			TextView i = viewFactory.createTextView(
					"[ English manual is at the bottom ]\n\n"+
					"* 문의사항(Questions)\n" +
					"-email:support@memo-help.example\n"+
					"-phone:"+bookId+"\n\n" +
					"* 새로운 메모 만들기\n" +
					"뿌리 추가 버튼을 누르고 메모의 이름을 정합니다.\n"+
					"메모의 이름을 정하고 저장을 하면 뿌리 추가 버튼 우측에 숲 모양의 버튼이 생깁니다.\n"+
					"숲 버튼을 누르면 메모의 목록이 나오고 목록에서 방금 만든 메모를 누릅니다.\n"+
					"메모를 누르면 나오는 메뉴에서 열기 메뉴로 들어가면 맨 위에 뿌리라는 항목이 1개 있는 리스트가 화면에 나타납니다.\n"+
					"뿌리는 가장 상위의 기본이 되는 항목이고 편집을 할 수 없습니다.\n"+
					"뿌리를 제외한 모든 항목은 편집이 가능합니다.\n"+
					"뿌리에는 하위 항목(가지)만 추가할 수 있습니다.\n"+
					"뿌리 항목을 직접 선택하거나 아무 항목도 선택하지 않을 시 뿌리 항목이 선택된 것으로 간주합니다.\n"+
					"그럼 뿌리 항목을 선택하거나 또는 아무 항목도 선택하지 않은 상태, 즉, 뿌리 항목이 선택된 상태에서 좌측 하단에 가지 모양의 버튼을 누릅니다.\n"+
					"가지 버튼은 이전에 선택된 항목에 하위 항목을 추가하는 메뉴입니다.\n"+
					"메모할 내용을 입력하고 추가를 누릅니다.\n"+
					"그럼 뿌리 항목 하위에 방금 입력한 메모가 추가됩니다.\n"+
					"방금 새로 생긴 메모를 누르고 가지 버튼을 누르면 방금 새로 만든 메모에 하위 항목을 추가할 수 있습니다.\n"+
					"또는 동등한 레벨의 항목을 하나 더 만들려면 다시 뿌리 항목을 선택하고 가지 버튼으로 항목을 추가하면 됩니다.\n"+
					"하위에 항목이 있는 메모는 메모 맨 앞에 [+] 가 추가됩니다.\n"+
					"이 항목을 누르면 숨어있던 하위 항목이 열리고 메모 맨 앞이 [-]로 변경됩니다.\n"+
					"즉, [+]는 하위에 항목을 가지고 있으나 숨어서 보이지 않는 상태이고 [-]는 하위 항목이 모두 표시되고 있는 상태입니다.\n"+
					"해당 항목을 다시 누르면 [+], [-] 가 계속 반전되어 상태가 변화됩니다.\n"+

					"\n" +
					"* 글씨 크기 변경하기\n" +
					"리스트 바로 밑에 수평으로 조절 가능한 스크롤바가 있습니다.\n" +
					"이 스크롤바를 왼쪽으로 조절하면 글씨가 작아지고 오른쪽으로 조절하면 글씨가 커집니다.\n"+
					"\n" +
					"* 메모 삭제하기\n" +
					"삭제할 항목을 선택하고 가지가 가위로 잘리고 있는 그림의 버튼을 선택합니다.\n" +
					"그리고 삭제 메뉴를 눌러서 삭제하면 됩니다.\n" +
					"이곳에서 삭제되면 다시 복구가 불가능하니 신중하게 판단 후 삭제 메뉴를 사용합니다.\n" +
					"만약 삭제되는 항목이 하위 항목을 가지고 있으면 하위 항목들도 모두 삭제됩니다.\n" +
					"하위 항목이 없는 항목은 해당 항목만 삭제됩니다.\n" +
					"만약 뿌리를 선택하고 삭제를 하게 되면 모든 항목이 삭제되니 삭제 전에 나오는 메시지에서 선택된 항목을 잘 확인 후 삭제해야 됩니다.\n"+
					"뿌리를 선택할 경우 모든 데이터라고 나오고 특정 항목을 선택할 경우 선택된 항목의 내용만 나옵니다.\n"+
					"\n" +
					"* 메모 편집하기\n" +
					"이미 추가한 메모의 내용을 변경하고 싶을 때는 편집할 항목을 선택 후 종이에 연필로 글씨를 쓰고 있는 그림의 버튼을 누릅니다.\n"+
					"버튼을 누르면 편집창이 뜨는데 편집창에서 새로운 내용으로 변경하고 저장을 누르면 됩니다.\n"+
					"\n" +
					"* 항목 이동하기\n" +
					"이동할 항목을 길게 누른 후 이동 메뉴를 선택합니다. " +
					"그리고 목적지 항목을 길게 누른 후 이동 메뉴를 선택합니다.\n"+

					"\n" +
					"* 메모 글 부분 선택 및 복사\n" +
					"리스트에서 특정 항목 선택 후 하단 클립보드 그림의 버튼을 누릅니다.\n"+
					"그러면 선택한 항목의 내용이 화이트보드에 나타납니다.\n"+
					"화이트보드에서는 글을 선택할 수 있습니다.\n"+
					"특정 단어를 조금 길게 누르고 있다가 손을 떼면 가상 우 클릭 메뉴가 나타납니다.\n"+
					"선택한 단어가 원하는 단어가 아닐 경우 편집합니다.\n"+
					"단어 복사 메뉴를 누르면 해당 단어가 클립보드에 복사되고 다른 곳에 붙여넣기하여 사용할 수 있습니다.\n"+

					"\n" +
					"* 그동한 메모한 내용에서 특정 단어 찾기\n" +
					"메모의 리스트 화면에서 휴대폰의 뒤로 가기 버튼을 누르면 나무를 닫을 수 있는 메시지 창이 나타납니다.\n"+
					"검색 메뉴로 들어가 찾을 단어를 입력 후 검색을 누릅니다.\n"+
					"검색된 단어가 2개 이상일 경우 검색 모드로 들어가고 하단에 검색된 단어로 이동할 수 있는 좌, 우 화살표 버튼이 생깁니다.\n"+
					"검색 모드를 끝내려면 휴대폰의 뒤로 가기 버튼을 누르고 검색 끝 메뉴를 누릅니다.\n"+
					"검색된 단어가 1개일 경우 검색 모드가 바로 종료되고 다른 작업을 할 수 있습니다.\n"+

					"\n\n-끝-"+  
	
					"\n\n* Create new notes\n" +
					"Click the Add Root button and name your note.\n"+
					"After naming and saving the note, you will see a forest-shaped button to the right of the Add Root button.\n"+
					"Pressing the forest button brings up a list of notes and taps the note you just created from the list.\n"+
					"When you enter the Open menu from the menu that appears when you press a memo, a list with one item named Root appears on the screen.\n"+
					"The root is the most basic item and cannot be edited.\n"+
					"All items except roots are editable.\n"+
					"Only sub-items (branches) can be added to the root.\n"+
					"The root item is considered to be selected if the root item is selected directly or if nothing is selected.\n"+
					"Then select the root item or no item is selected, that is, when the root item is selected, press the branch-shaped button at the bottom left.\n"+
					"The Eggplant button is a menu that adds sub-items to the previously selected item.\n"+
					"Enter what you want to take note of and tap Add.\n"+
					"Then the memo just entered is added under the root item.\n"+
					"You can add a sub-item to the note you just created by tapping the note you just created and tapping the Go button.\n"+
					"Or, if you want to create another item of equal level, just select the root item again and add the item with the branch button.\n"+
					"Notes with items underneath are appended with [+] at the beginning of the note.\n"+
					"Clicking this item opens the hidden sub-item and changes the front of the memo to [-].\n"+
					"That is, [+] has an item under it, but it is hidden and invisible, and [-] is a state where all the child items are displayed.\n"+
					"If you press the corresponding item again, [+] and [-] are inverted to change the status.\n"+

					"\n" +
					"* Change font size\n" +
					"Just below the list is a horizontally adjustable scroll bar.\n" +
					"Adjusting this scroll bar to the left makes the text smaller and adjusting it to the right increases the text.\n"+
					"\n" +
					"* Deleting notes\n" +
					"Select the item to be deleted and click the button of the picture whose branch is cut with scissors.\n" +
					"Then click the Delete menu to delete it.\n" +
					"Once deleted from here, recovery is impossible, so use the delete menu after judging carefully.\n" +
					"If the item to be deleted has child items, all child items are also deleted.\n" +
					"Items without sub-items are deleted only.\n" +
					"If you select the root and delete it, all items will be deleted, so check the selected item in the message before deletion and delete it.\n"+
					"If you select the root, all data is displayed. If you select a specific item, only the content of the selected item is displayed.\n"+
					"\n" +
					"* Editing notes\n" +
					"If you want to change the content of a note you have already added, select the item you want to edit and press the button of the picture you are writing in pencil on paper.\n"+
					"Pressing the button brings up an edit window. You can change it to new content in the edit window and click Save.\n"+
					"\n" +
					"* To move item\n" +
					"Touch and hold the item you want to move, and then select the Move menu. Then press and hold the destination item and select the Move menu.\n"+
					"\n" +
					"* Select and copy part of memo text\n" +
					"After selecting a specific item from the list, click the button on the bottom clipboard picture.\n"+
					"The content of the selected item will then appear on the whiteboard.\n"+
					"You can select text on the whiteboard.\n"+
					"Press and hold a specific word and release it, then a virtual right-click menu appears.\n"+
					"If the selected word is not the desired word, edit it.\n"+
					"When you click the word copy menu, the word is copied to the clipboard and can be used by pasting it elsewhere.\n"+
					"\n" +
					"* Find a specific word in the memo\n" +
					"If you press the back button of the phone on the list screen of the memo, a message window appears to close the tree.\n" +
					"Enter the search menu, enter the word you want to find and press Search.\n"+
					"If there is more than one searched word, you will enter the search mode and there will be a left and right arrow button to move to the searched word at the bottom.\n"+
					"To exit search mode, tap the phone's Back button and tap the end search menu.\n"+
					"If there is only one word found, the search mode ends immediately and you can do other things.\n"+
					"\n-End-",
					2
			);
			// Radius 1 with a one-pixel offset down and right draws a thin black shadow behind the
			// manual text.
			i.setShadowLayer(1, 1, 1, Color.BLACK);
			dlv[textIndex] = i;
			dialog.show(false, 0,"메뉴얼(Manual)","닫기(close)",null,null,dlv);
		} catch (Exception e) {
			// Every failure above is printed and swallowed, so the manual simply does not appear.
			// By then the old dialog may already have been reset and replaced.
			e.printStackTrace();
		}
	}
}
