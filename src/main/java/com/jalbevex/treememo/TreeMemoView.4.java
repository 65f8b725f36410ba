package com.jalbevex.treememo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {
	AppContext context;
	ViewFactory viewFactory;
	Notifier notifier;
	MenuDialog wait;

	void showContactDialog() {
		try {
			MenuDialog dialog = new MenuDialog(context);
			View[] views = new View[2];
			views[0] = viewFactory.createTextView("문의사항 및 버그 제보 이메일 주소\ne-mail:\ncontact@mail.example", 2);
			FileUtil.TextButton copyButton = new FileUtil.TextButton(null, "↑ 이메일 주소 복사(copy)", context);
			copyButton.clickHandler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
					try {
						new ClipboardHelper(context).copyText("contact@mail.example");
						notifier.showToast("복사 성공: contact@mail.example");
					} catch (Exception e) {
						reportError(e);
					}
				}
			};
			views[1] = copyButton.view;
			dialog.show(false, 0, null, "닫기(close)", null, null, views);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showContactInfo() {
		try {
			showContactDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String writeDownloadLinkHtml(String msg) throws Exception {
		if (FileUtil.notExists(notifier.storagePath + msg)) {
			byte[] bArr = FileUtil.toUtf8Bytes("<html><head><meta charset=\"utf-8\"></head><body>트리메모 앱 다운로드<br/>" + "<a href=\"https://play.google.com/store/apps/details?id=com.jalbevex.treememo\">구글Play스토어</a><br/>" + "<a href=\"https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=0000750737\">원스토어</a></body></html>");
			FileUtil.writeFile(true, bArr, notifier.storagePath, msg, 0);
		}
		return msg;
	}

	void startBackup() throws Exception {
		TextView progress = viewFactory.createTextView(null);
		// 작업 중임을 표시
		FileUtil.UiTask refreshTask = new FileUtil.UiTask(progress);
		refreshTask.handler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
				try {
					TextView progress = (TextView) getItemAt(cslc, 0);
					wait = replaceDialog(wait);
					View[] views = new View[2];
					views[0] = viewFactory.createTextView("백업 중...");
					views[1] = progress;
					wait.show(false, 0, null, null, null, null, views);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		refreshTask.run();
		FileUtil.UiTask backupTask = (new FileUtil.UiTask(progress));
		backupTask.handler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
				try {
					TextView progress = (TextView) getItemAt(cslc, 0);
					if (FileUtil.exists(notifier.storagePath + "트리메모 앱 다운로드 링크.html"))
						FileUtil.deleteFile(notifier.storagePath + "트리메모 앱 다운로드 링크.html");
					if (FileUtil.exists(notifier.storagePath + "backup.scb"))
						FileUtil.deleteFile(notifier.storagePath + "backup.scb");
					if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.dat"))
						FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
					if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.zip"))
						FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.zip");
					byte[] cabBuf;
					FileLister tabulateAppDirsAndFiles = new FileLister();

					String backupStoragePath = notifier.storagePath;
					String[] dirsWithFiles = tabulateAppDirsAndFiles.listFiles(backupStoragePath, null, false);// 내부 데이터 백업 (zip/dat)
					if (isEmpty(dirsWithFiles)) throw new Exception("백업할 데이터가 없습니다");
					CabinetExtractor cabinetExtractor = new CabinetExtractor(context);
					cabinetExtractor.extractFiles(dirsWithFiles, backupStoragePath.length(), notifier.storagePath, "backup.scb", progress);
					if (FileUtil.notExists(notifier.storagePath + "backup.scb"))
						throw new Exception("fail: make cabinet file");
					(new ProgressTask(progress, "마무리 중...\n")).begin();
					if ((cabBuf = FileUtil.readFileBytes(notifier.storagePath + "backup.scb", 0, 0)) == null)
						throw new Exception("fail: make cabinet file");
					if (FileUtil.exists(notifier.storagePath + "backup.scb"))
						FileUtil.deleteFile(notifier.storagePath + "backup.scb");
					FileUtil.scrambleBytes(cabBuf);
					String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "backup_treememo_jalbevex.dat", 0);
					if (!FileUtil.hasText(exceptionStr)) {
						// "트리메모 앱 다운로드 링크.html" 생성
						writeDownloadLinkHtml("트리메모 앱 다운로드 링크.html");
						// backup_treememo_jalbevex.dat 와 1개 파일을 압축 
						ZipUtil compressTreeMemo = new ZipUtil();
						String[] filePaths = new String[2];
						filePaths[0] = notifier.storagePath + "backup_treememo_jalbevex.dat";
						filePaths[1] = notifier.storagePath + "트리메모 앱 다운로드 링크.html";
						String targetFilePath = notifier.storagePath + "backup_treememo_jalbevex.zip";
						compressTreeMemo.zipFiles(filePaths, targetFilePath);
						if (FileUtil.exists(filePaths[0]))
							FileUtil.deleteFile(filePaths[0]);
						if (FileUtil.exists(filePaths[1]))
							FileUtil.deleteFile(filePaths[1]);
						MenuDialog prompt = new MenuDialog(context);
						View[] views = new View[1];
						FileUtil.MenuButton saveButton = new FileUtil.MenuButton(null, "백업 파일 저장", context);
						saveButton.clickHandler.listener = new FileUtil.ActionListener() {
							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
								try {
									if (notifier.settings == null) notifier.settings = new FileExporter(context);
									notifier.settings.createDocument(notifier.storagePath, "backup_treememo_jalbevex.zip");
								} catch (Exception e) {
									reportError(e);
								}
							}
						};
						views[0] = saveButton.view;
						prompt.closeHandler = new FileUtil.ActionHandler();
						prompt.closeHandler.listener = new FileUtil.ActionListener() {
							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
								try {
									if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.zip"))
										FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.zip");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};
						prompt.show(true, 0, "백업 파일 생성 완료", "[ 닫 기 ]", null, null, views);
					} else {
						throw new Exception(exceptionStr);
					}
				} catch (Exception ex) {
					reportError(ex);
				} finally {
					wait = dismissPopup(wait);
				}
			}
		};
		backupTask.run();
	}

	void showRestoreFileChooser() throws Exception {
		MenuDialog dialog = new MenuDialog(context);
		View[] views = new View[2];
		views[0] = viewFactory.createTextView("백업 파일\n" + "backup_treememo_jalbevex.zip 또는\n" + "backup_treememo_jalbevex.dat 선택");
		FileUtil.MenuButton chooseButton = new FileUtil.MenuButton(null, "백업 파일 선택", context);
		chooseButton.clickHandler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
				try {
					context.launchFilePicker();
				} catch (Exception e) {
					reportError(e);
				}
			}
		};
		views[1] = chooseButton.view;
		dialog.show(false, 0, "복원 메뉴", "[ 닫 기 ]", null, null, views);
	}

	public void onRestoreFilePicked(FileUtil.FileEntry[] entries) {
		try {
			if (entries != null && entries.length > 0) {
				FileUtil.FileEntry entry = entries[0];
				if (entry != null) {
					restoreBackup(entry);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifier.showFailure(e.getMessage());
		}
		notifier.showDialog("취소: 백업 파일 미선택");
	}

	void restoreBackup(FileUtil.FileEntry entry) {
		try {
			final TextView progress = viewFactory.createTextView(null);
			// 로직 수행 중임을 표시
			FileUtil.UiTask refreshTask = new FileUtil.UiTask(progress);
			refreshTask.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
					try {
						TextView progress = (TextView) getItemAt(cslc, 0);
						wait = replaceDialog(wait);
						View[] views = new View[2];
						views[0] = viewFactory.createTextView("백업 파일 읽는 중...");
						views[1] = progress;
						wait.show(false, 0, null, null, null, null, views);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			refreshTask.run();
			// 백업 파일 읽기
			FileUtil.UiTask openTask = new FileUtil.UiTask(entry);
			openTask.handler.args.set(1, progress);
			openTask.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> cslc) {
					try {
						FileUtil.FileEntry entry = (FileUtil.FileEntry) getItemAt(cslc, 0);
						TextView progress = (TextView) getItemAt(cslc, 1);
						String filename = entry.fileName;
						String extension = entry.extension;
						byte[] cabBuf = readStreamBytes(entry.stream);
						if (cabBuf == null) {
							notifier.showUnknownError(3425);
						} else {
							if (FileUtil.exists(notifier.storagePath + "restore.zip")) {
								FileUtil.deleteFile(notifier.storagePath + "restore.zip");
							}
							if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.dat")) {
								FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
							}
							if (FileUtil.hasExtension(filename, "zip")) {
								// 사용자에게 전달 받은 파일을 안드로이드 내부 권한의 공간에 저장하자. 
								// 압축 해제는 일단 압축 파일을 저장하고 수행하도록 하자.
								String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "restore.zip", 0);
								if (FileUtil.hasText(exceptionStr))
									throw new Exception(exceptionStr);
								ZipUtil oRestore = new ZipUtil();
								oRestore.unzip(
										notifier.storagePath + "restore.zip", notifier.storagePath);
								if (FileUtil.notExists(notifier.storagePath + "backup_treememo_jalbevex.dat"))
									throw new Exception("잘못된 백업 파일");
								cabBuf = FileUtil.readFileBytes(notifier.storagePath + "backup_treememo_jalbevex.dat", 0, 0);
								if (cabBuf == null)
									throw new Exception("잘못된 백업 파일");
							} else if (FileUtil.hasExtension(filename, "dat")) {
								;// 이미 안드로이드 내부 권한 공간으로 backup_treememo_jalbevex.dat 읽었음
							} else {
								throw new Exception(".zip 또는 .dat 파일만 선택 가능");
							}
							FileUtil.unscrambleBytes(cabBuf);
							String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "backup_treememo_jalbevex.dat", 0);
							// 압축풀이 준비 완료. 
							if (!FileUtil.hasText(exceptionStr)) {
								ProgressTask mqe = new ProgressTask(progress, "복원 중...\n");
								mqe.begin();
								// dat -> cab -> filesAndDirs ...
								CabinetExtractor cabinetExtractor = new CabinetExtractor(context);
								String rets = cabinetExtractor.restoreCabinet(notifier.storagePath + "backup_treememo_jalbevex.dat", notifier.storagePath, mqe);
								refreshRootNode(false);
								View[] views = new View[1];
								views[0] = viewFactory.createTextView(rets);
								(new MenuDialog(context)).show(true, 0, "복원 완료", "[ 닫 기 ]", null, null, views);
								FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
								FileUtil.deleteFile(notifier.storagePath + "restore.zip");
							} else {
								throw new Exception(exceptionStr);
							}
						}
					} catch (Exception ex) {
						reportError(ex);
					} finally {
						wait = dismissPopup(wait);
					}
				}
			};
			openTask.run();
		} catch (Exception e) {
			reportError(e);
		}
	}
}
