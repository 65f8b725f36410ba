package com.jalbevex.treememo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback{

	AppContext context;
	ViewFactory viewFactory;
	
	/**
	 * Builds the two-entry backup and restore menu. Exceptions from building or showing it go to
	 * the caller, which reports them.
	 */
	void showBackupMenu() throws Exception{
		
		InfoDialog popupInfo = new InfoDialog(context);
		
		View[] array3 = new View[2];
		
		// Built with null rather than the dialog, so backup starts without closing this menu,
		// while restore below closes it first.
		Widgets.MenuButton btnBackup = new Widgets.MenuButton(null, "사용자 생성 데이터 백업",context);
		btnBackup.handler.listener = new Widgets.ActionListener() {
			
			@Override
			public void onTouchEvent(Widgets.ArgList<Object> cslc) {
				try{
					//* 백업 기능 *
					startBackup();
				}
				catch(Exception e){
					reportError(e);
				}
			}
			
		};
	
		array3[0] = btnBackup.view;
		
		Widgets.MenuButton btnRestore= new Widgets.MenuButton(popupInfo, "사용자 생성 데이터 복원",context);
		btnRestore.handler.listener = new Widgets.ActionListener() {
			
			@Override
			public void onTouchEvent(Widgets.ArgList<Object> cslc) {
				try{
					// Item 0 is cast to InfoDialog. A wrong type throws ClassCastException, which
					// the catch passes to reportError.
					InfoDialog parentPopupInfo = (InfoDialog)getItemAt(cslc,0);
					dismissPopup(parentPopupInfo);
					
					//* 복원 기능 *
					showRestoreFileChooser();
				}
				catch(Exception e){
					reportError(e);
				}
			}
			
		};
	
		array3[1] = btnRestore.view;
		
		popupInfo.show(false,0, "관리메뉴", "[ 닫 기 ]", null, null, array3);
	}
	
	public void showMainMenu(){
	
		try{
			final InfoDialog popupInfo = new InfoDialog(context);
			View[] array2 = new View[2];
			
			LinearLayout layManage = new LinearLayout(context);
			Widgets.MenuButton btnManage = new Widgets.MenuButton(popupInfo, "관리메뉴",context);
			btnManage.handler.listener = new Widgets.ActionListener() {
				
				@Override
				public void onTouchEvent(Widgets.ArgList<Object> cslc) {
					try{
						InfoDialog parentPopupInfo = (InfoDialog)getItemAt(cslc,0);
						dismissPopup(parentPopupInfo);
						
						//* 관리 기능 *
						showBackupMenu();
					}
					catch(Exception e){
						reportError(e);
					}
				}
			};
		
			layManage.addView(btnManage.view);
			array2[0] = layManage;
			
			array2[1] = viewFactory.createText("앱을 종료하시겠습니까?");
			
			// Attached before show() so it is in place when the dialog appears. It exits the app.
			popupInfo.cancelHandler = new Widgets.ActionHandler();
			popupInfo.cancelHandler.listener = new Widgets.ActionListener(){

				@Override
				public void onTouchEvent(Widgets.ArgList<Object> cslc) {
					context.exitApp();
				}
			};
			
			popupInfo.show(false,0, "앱종료 메뉴", "* 종 료 *", "[ 취 소 ]", null, array2);
		
		}
		catch(Exception e){
			reportError(e);
		}
	}
}
