/*
 * Keeps one process-wide instance holding the app context, storage path, screen size and flags,
 * plus helpers that show toasts and alert dialogs. context must be assigned before initStoragePath
 * or any dialog method is called. Each dialog method builds a new AlertDialogHelper over that
 * context and prints, rather than rethrows, any exception. parentPath and percentOf are small
 * string and arithmetic helpers.
 */
package com.jalbevex.treememo;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;

public class Notifier
{
    
    /**
     * Created eagerly when the class loads. The private constructor leaves every field at its
     * default until callers assign it.
     */
    private static Notifier instance = new Notifier();

    
    
    /**
     * Package-private, so classes in this package can set it directly. When it is null,
     * initStoragePath does nothing.
     */
    Context context;
    
    Resources resources;
    
    FileExporter exporter;
    
    
    
    
    /**
     * Ends with "/" whenever initStoragePath sets it, so file names can be appended directly.
     */
    String storagePath;
    public boolean useExternalStorage;
    
    private Notifier() {
    	
    }
    

    public static Notifier getInstance() {
        return instance;
    }
    
    
    /**
     * Prefers the app-specific external files folder and falls back to the internal files folder.
     * If neither exists, storagePath keeps its previous value and a dialog says storage is
     * unavailable.
     */
    public void initStoragePath()
    {
        try
        {
            if (context != null)
            {
            	File externalDir = context.getExternalFilesDir(null);
            	if (externalDir != null) {
            		this.storagePath = externalDir.getAbsolutePath() + "/";
            	}
            	else {
            		File internalDir = context.getFilesDir();
            		if (internalDir != null) {
            			this.storagePath = internalDir.getAbsolutePath() + "/";
            		}
            		else {
            			Notifier.this.showDialog("저장 장치를 사용할 수 없습니다.\n앱의 모든 기능을 사용할 수 없을 수도 있습니다.");
            		}
            	}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Integer math truncates toward zero, e.g. percentOf(7, 50) is 350 / 100 = 3.
     */
    public int percentOf(int value, int percent) {
        return (value * percent) / 100;
    }
    

    public void showToast(String message) {
        try
        {
            new AlertDialogHelper(context).showToast(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The title is a single space and the button label is fixed.
     */
    public void showDialog(boolean cancelable, String message)
    {
        try
        {
            new AlertDialogHelper(context)
            		.showAlertDialog(
                			cancelable, " ",
                			message,
                			"[ 닫 기 ]"
                			);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shorthand for a cancelable dialog.
     */
    public void showDialog(String message)
    {
        try
        {
            showDialog(true, message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void showFailure(String message)
    {
        try
        {
            new AlertDialogHelper(context)
            		.showAlertDialog(
                			true, "실패",
                			message,
                			"( 확 인 )"
                			);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Puts the error code and a blank line before the message.
     */
    public void showFailure(int errorCode, String message)
    {
        try
        {
            new AlertDialogHelper(context)
            		.showAlertDialog(
                			true, "실패",
                			"오류 코드 : " + errorCode + "\n\n" + message,
                			"( 확 인 )"
                			);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void showUnknownError(int errorCode)
    {
        try
        {
            new AlertDialogHelper(context)
            		.showAlertDialog(
                			true, "오류",
                			"오류 코드 : " + errorCode + " : 정의되지 않은 오류",
                			"( 확 인 )"
                			);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * A message that FileUtil reports as empty falls back to the code-only version.
     */
    public void showUnknownError(int errorCode, String message)
    {
        try
        {
            if (FileUtil.isNotEmpty(message))
            {
	            new AlertDialogHelper(context)
	            		.showAlertDialog(
	                			true, "오류",
	                			"오류 코드 : " + errorCode + " : 정의되지 않은 오류\n" + message,
	                			"( 확 인 )"
	                			);
            }
            else
            {
            	showUnknownError(errorCode);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Shows the exception message, or the stack trace text when the message is empty. If both are
     * null, only the code line is shown. A null exception throws inside the try, so no dialog
     * appears.
     */
    public void showErrorDetail(int errorCode, Exception e)
    {
        try
        {
            String str = "오류 코드: " + errorCode + "\n\n";
            String exceptionString = e.getMessage();
            if (FileUtil.isEmpty(exceptionString)) {
            	exceptionString = FileUtil.getExceptionTraceString(e);
            }
            if (exceptionString != null) {
            	showDialog(str + exceptionString);
            }
            else {
            	showDialog(str);
            }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    /**
     * A null view is ignored.
     */
    public void setPasswordInput(EditText editText)
    {
        if (editText != null)
        {
			try
			{
				// Sets a numeric keyboard that allows a sign and a decimal point, and masks what is typed.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
        }
    }
    
    
    public int screenWidth;
    public int screenHeight;
    public boolean sizeReady; // screenWidth and screenHeight are set
    
    String deviceModel;
    
    /**
     * Returns the path up to and including its last '/', ignoring one trailing '/'. "/a/b/c" and
     * "/a/b/c/" both give "/a/b/", "/a" gives "/", and "abc" or "/" give null.
     */
    String parentPath(String path)
    {
    	try
    	{
    		if (FileUtil.isNotEmpty(path)) {
    			int i = 0;
        		int pathLen = path.length();
        		if (pathLen > 0) 
        		{
        			i = pathLen - 1;
        			if (path.charAt(i) == '/') i--;
        			for ( ; i >= 0; i--) {
        				if (path.charAt(i) == '/') break;
        			}
        			if (i >= 0) {
        				StringBuilder sbParentPath = new StringBuilder();
        				for (int j = 0; j <= i; j++) {
        					sbParentPath.append(path.charAt(j));
        				}
        				return sbParentPath.toString();
        			}
        		}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
		return null;
    }
    
    public boolean debugMode;
    public boolean verbose;

}
