package com.jalbevex.treememo;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback
{
	String basePath;
	public WorkerThread workerThread;
	
	private SurfaceHolder surfaceHolder;

	// request codes handed to the file picker
	int ACTION_SAVE_FILE = 35271;

	int ACTION_ANALYZE = 35274;

	Notifier notifier;
	
	int screenWidth;
	int screenHeight;
	
	AppContext context;
	
	ViewFactory viewFactory;
	PageRenderer.PageLayer buttonFactory;

	PageRenderer.PageLayer htmlButton;

	float fontSize;

	void showHtmlFileDialog()
	{
		try
		{
			String[] fileList = listFileNames( notifier.storagePath + "HTML/");

			int sn;

			if(fileList != null)
				sn = fileList.length;
			else
				sn = 0;

			InfoDialog infoDialog = new InfoDialog(context);

			// Room for the two fixed entries plus one per stored file. In trial mode the Hash
			// entry is skipped, so only sn + 1 slots are filled.
			View[] viewList = new View[sn + 2];

			int index = 0;

			if(context.isTrialMode == false)
			{
				FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(null, "Hash 파일 파싱", context);
				builder.setup();
				builder.handler = new FileUtil.ActionHandler();
				builder.handler.listener = new FileUtil.ActionListener() {
					@Override
					public void onTouchEvent(FileUtil.ArgList<Object> param0)
					{
						try
						{
							context.requestFilePick(ACTION_ANALYZE,false);
						}
						catch(Exception f)
						{
							reportError(f);
						}
					}
				};
				viewList[index] = builder.view;
				index++;
			}

			FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(context, "외부 트리 구조 HTML 파일 열기\n(Open an external tree structure HTML file)");
			builder.setup();
			builder.handler = new FileUtil.ActionHandler();
			builder.handler.args = new FileUtil.ArgList<>();
			builder.handler.args.set(0, infoDialog);
	
			builder.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> param0)
				{
					try
					{
						InfoDialog zs = (InfoDialog)param0.get(0);

						if(zs != null)
						{
							// The list dialog is closed before the picker is requested.
							zs.dismiss();
						}
	
						context.requestFilePick(ACTION_OPEN_HTML,false);
					}
					catch(Exception f)
					{
						f.printStackTrace();
					}
				}
			};

			viewList[index] = builder.view;
			index++;
			
			// one entry per stored HTML file; tapping it offers deletion
			for(int n=0;n < sn;n++, index++)
			{
				String fileName = fileList[n];

				builder = new FileUtil.DialogBuilder( context, fileName);
				builder.setup();
				builder.handler = new FileUtil.ActionHandler();
				// Each row carries its own file name and the list dialog in args, and the handler
				// reads them back from param0 instead of capturing loop variables.
				builder.handler.args = new FileUtil.ArgList<>();
				builder.handler.args.set(0, fileName);			
				builder.handler.args.set(1, infoDialog);

				builder.handler.listener = new FileUtil.ActionListener() {
					@Override
					public void onTouchEvent(FileUtil.ArgList<Object> param0)
					{
						try
						{
							String	fileName = (String)param0.get(0);
							InfoDialog zs = (InfoDialog)param0.get(1);

							InfoDialog a = new InfoDialog( context);

							View[] localViewList = new View[] {viewFactory.createTextView("* 선택된 파일(selected file):\n\n" + fileName)};

							a.firstButtonAction = new FileUtil.ActionHandler();
							a.firstButtonAction.args = new FileUtil.ArgList<>();
							a.firstButtonAction.args.set(0, fileName);			
							a.firstButtonAction.args.set(1, zs);			
						
							a.firstButtonAction.listener = new FileUtil.ActionListener() {
								@Override
								public void onTouchEvent(FileUtil.ArgList<Object> param1)
								{
									try
									{
										String fileName1 = (String)param1.get(0);
										InfoDialog dialog = (InfoDialog)param1.get(1);

										InfoDialog b = new InfoDialog(context);

										View[] localViewList1 = new View[] {
											viewFactory.createTextView("* 삭제 대상 파일\n(Delete Destination File):\n\n" + fileName1 + "\n"),
											viewFactory.createCheckBox("삭제 결정(Confirm)")
											};
										b.secondButtonAction = new FileUtil.ActionHandler();
										// Slot 0 is left unset here. The handler below reads a
										// CheckBox from slot 0 and treats a null there as a failed
										// delete.
										b.secondButtonAction.args = new FileUtil.ArgList<>();
										b.secondButtonAction.args.set(1, fileName1);
										b.secondButtonAction.args.set(2, dialog);

										b.secondButtonAction.listener = new FileUtil.ActionListener() {
											@Override
											public void onTouchEvent(FileUtil.ArgList<Object> param2)
											{
												try
												{
													CheckBox cb = (CheckBox)param2.get(0);

													if(cb != null)
													{
														// Nothing is deleted unless the confirm box is
														// ticked. An unticked box only shows a message, and
														// the dialogs stay open.
														if(cb.isChecked())
														{
															String fileName2 = (String)param2.get(1);

															String path = notifier.storagePath + "HTML/";

															boolean success = FileUtil.deleteFile(path +fileName2);
											
															if(success)
															{
																// After a successful delete, the old list is
																// dismissed and the dialog is rebuilt, so the
																// deleted file no longer appears.
																InfoDialog zs1 = (InfoDialog)param2.get(2);
																if(zs1 != null)
																	zs1.dismiss();

																notifier.showToast("성공: 삭제\n(Success: deleted)");

																showHtmlFileDialog();
															}
															else
															{
																// The same error code is used for a failed delete
																// and for a missing checkbox.
																notifier.showUnknownError(5239,"삭제 실패");
															}
														}
														else
														{
															notifier.showDialog("삭제 취소(Undelete)\n\n삭제하시려면 삭제 결정 체크 박스에 체크 후 삭제를 진행해 주십시오.\n(If you want to delete it, please check the delete decision check box and proceed with the delete.)");
														}
													}
													else
													{
														notifier.showUnknownError(5239,"삭제 실패");
													}
												}
												catch(Exception g)
												{
													g.printStackTrace();
												}
											}
										};
										
										b.show(false,0,"최종 확인(Final Confirmation)","취소(cancel)","삭제(delete)",null,localViewList1);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}	
								}
							};

							a.show(false,0,null,"삭제(delete)",null,"닫기(close)",localViewList);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}	
					}
				};

				viewList[index] = builder.view;
			}

			infoDialog.show(false,0,null,"닫기(close)",null,null, viewList);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	PageRenderer.PageLayer addRootButton;

	float savedLeftScale;

	/**
	 * The request codes must stay distinct so that each picker result can be matched to its
	 * action.
	 */
	int ACTION_OPEN_HTML = 35270;

	int ACTION_OPEN_TRE = 35272;
	

	/**
	 * Returns false only when there is no network. If an exception is thrown, it still returns
	 * true.
	 */
	boolean checkAdAvailable()
	{
		try
		{
			boolean ok;

			if(FileUtil.isNetworkAvailable(notifier.context) == true)
			{
				ok = true;

				// The animator is created once and then reused on later calls.
				if(context.memoAnimator == null)
				{
					context.memoAnimator = new MemoAnimator(context, context.mainLayout, context.isTrialMode == false);
					context.memoAnimator.prepare();
					context.memoAnimator.setOffset(0);
				}
			}
			else
			{
				new AlertDialogHelper( notifier.context).showAlert(true,"광고 송출 실패(fail ad)","인터넷 연결 끊김, 와이파이(Wifi) 또는 인터넷 연결 후 다시 시도해 주세요\n(Disconnected internet, connect to Wifi or internet and try again)","확인(confirm)");
				ok = false;
			}

			return(ok);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return(true);
	}
	

	PageRenderer.PageLayer manualButton;

	PageRenderer.PageLayer externalPanel;

	PageRenderer.PageLayer footerLayer;
	
	/**
	 * Loads the entry through loadTree, and any exception is printed and swallowed.
	 */
	void loadTreeFile(FileUtil.FileEntry entry)
	{
		try
		{
			loadTree(null ,entry, null,null, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void buildMainMenu()
	{
		try
		{
			addRootButton = buttonFactory.createButton(	R.drawable.btn_addroot,percentOf(screenWidth,40), percentOf(screenHeight,10),2);
			addRootButton.setPosition(percentOf(screenWidth,50), percentOf(screenHeight,65));

			addRootButton.setOutline(4,Color.WHITE);

			addRootButton.label = new FileUtil.StringBag("뿌리 추가");
			addRootButton.label.setLine(1,"(Add Root)");
			addRootButton.updateLabel();

			addRootButton.setPressListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> arg) {
					try
					{
						addRootButton.effect.reset(0);

						showCreateRootDialog();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});

			basePath = notifier.storagePath + "TRE/";
			
			refreshRootNode(false);
			
			// Sized from addRootButton so the side buttons all match it. Lifting top by the label
			// height leaves room for the label.
			manualButton = buttonFactory.createButton(	R.drawable.manual,addRootButton.getLayerWidth(), addRootButton.getLayerHeight(),2);
			addRootButton.placeLeftOf(	manualButton);
			manualButton.setOutline(4,Color.WHITE);
			manualButton.label = new FileUtil.StringBag("메뉴얼(Manual)");
			
			manualButton.top -= manualButton.getLabelHeight();

			manualButton.setPressListener(new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						if(( manualButton != null) && (manualButton.effect != null))
							manualButton.effect.reset(0);

						showManual();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});
			
			footerLayer = buttonFactory.createButton(	R.drawable.btn_folder_red,manualButton.getLayerWidth(), manualButton.getLayerHeight(),2);
			manualButton.placeAbove(footerLayer);
			footerLayer.setOutline(3.5f,Color.WHITE);
			footerLayer.label = new FileUtil.StringBag("XML열기");
			footerLayer.updateLabelCompact();
			
  
			footerLayer.setPressListener(new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						footerLayer.effect.reset(0);

						// the manual must have been accepted (flag file holds 1) before XML can be opened
						if(FileUtil.exists(notifier.storagePath + "dlaxm.dat")
							&& FileUtil.readByte(notifier.storagePath + "dlaxm.dat",0) == 1)
							context.requestFilePick( ACTION_SAVE_FILE,false);
						else
							showManual(true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});

			externalPanel = buttonFactory.createButton(	R.drawable.btn_folder,manualButton.getLayerWidth(),manualButton.getLayerHeight(),2);
			manualButton.placeBelow(	externalPanel);
			externalPanel.setOutline(3.5f,Color.WHITE);
			externalPanel.label = new FileUtil.StringBag("외부 TRE열기");
			
			externalPanel.top -= externalPanel.getLabelHeight();

			externalPanel.setPressListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						externalPanel.effect.reset(0);

						context.requestFilePick(ACTION_OPEN_TRE,false);
					}
					catch(Exception e)
					{
						reportError(e);
					}
					}
				});
			
			
			refreshExternalList();
		
			// Half the width of the other menu buttons, at the same height.
			htmlButton = buttonFactory.createIconButton(R.drawable.btn_html,manualButton.getLayerWidth() / 2,manualButton.getLayerHeight());
			htmlButton.setPosition(percentOf(screenWidth,3),percentOf(screenHeight,65));
			
			htmlButton.setTouchListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						showHtmlFileDialog();						
					}
					catch(Exception e)
					{
						reportError(e);
					}
					}
				});
			
			
			if(FileUtil.exists(notifier.storagePath + "tlfs.dat"))
			{
				// A stored negative value is clamped to 0. If the file is absent, the field keeps
				// its current value.
				savedLeftScale = FileUtil.readFloat(notifier.storagePath + "tlfs.dat",0);

				if(savedLeftScale < 0)
					savedLeftScale = 0;
			}

			if(FileUtil.exists(notifier.storagePath + "blfs.dat"))
			{
				fontSize = FileUtil.readFloat(notifier.storagePath + "blfs.dat",0);

				if(fontSize < 0)
					fontSize = 0;
			}

			// Written only when absent, so an existing value is never overwritten.
			if(FileUtil.exists(notifier.storagePath + "firstrun.dat") == false)
			{
				FileUtil.writeByte( (byte)1, notifier.storagePath, "firstrun.dat",0);
			}
			
			// The layers are pruned before the worker thread is created, which is the last step of
			// the build.
			pruneDrawLayers();
			pruneTouchLayers();
			
			workerThread = new WorkerThread(surfaceHolder);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	// read the data from inputstream, return the bytes array. if any exception happens in parsing , return null

	byte[] readStreamBytes(InputStream stream)
	{
		if(stream != null)
		{
			try
			{
				ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];

				while(true)
				{
					int n = stream.read(buffer);

					// A read of 0 bytes is written as nothing and the loop continues, so only -1
					// ends it.
					if(n > -1)
					{
						byteOutStream.write(buffer,0,n);
					}
					else
						break;
				}

				byteOutStream.flush();
				byte[] data = byteOutStream.toByteArray();

				return(data);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return(null);
	}
}
