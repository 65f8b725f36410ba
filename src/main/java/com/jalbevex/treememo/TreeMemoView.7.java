package com.jalbevex.treememo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * Shared cursor for the recursive parsers: offset is the scan position in the source text and
     * index is the next sortOrder to hand out; nested calls advance it so the caller resumes after
     * the nested block.
     */
    class ParseCursor {
    	int index;
    	int offset;
    }

    
	AppGlobals notifier;
    
    String basePath;
    String currentPath;
    String currentFileName;

    PageView.PageLayer pageLayer;

    String linkUrl;
    
    /**
     * A first pass checks whether the character occurs, so when it is absent the same instance
     * comes back with no new string built.
     */
    String removeChar(String text, char to_remove) {
    	try {
	        if(FileUtil.isEmpty(text)) {
	        	return text;
	        }
	        
	        int length = text.length();
	        
	        boolean bFound = false;
	        for(int i = 0; i < length; ++i) {
	        	char ch = text.charAt(i);
	        	
	        	if(ch == to_remove) {
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(bFound) {
	        	StringBuilder sb = new StringBuilder();
	        	
	        	char ch;
	        	for(int i = 0; i < length; ++i) {
	        		ch = text.charAt(i);
	        		
	        		if(ch != to_remove) {
	        			sb.append(ch);
	        		}
	        	}
	        	
	        	text = sb.toString();
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return text;
    }
    
    /**
     * Returns text from offset up to the first delimiter or the end, e.g. "ab</li>c" at 0 with
     * {"</li>"} gives "ab"; null delimiters give the rest of the text; offset at or past the end
     * gives null.
     */
    String substringUntilAny(String text, int offset, String[] delimiters) {
    	try {
	        if(!FileUtil.isNotEmpty(text) || offset >= text.length()) {
	        	return null;
	        }
	        
	        StringBuilder sb = new StringBuilder();
	    	int length = text.length();
	        
	        for(int i = offset; i < length; ++i) {
	        	if(delimiters != null) {
	        		boolean bBreak = false;
		        	for(int j = 0; j < delimiters.length; ++j) {
		        		if(FileUtil.matchesAt(text, i, delimiters[j])) {
		        			bBreak = true;
		        			break;
		        		}
		        	}
		        	
		        	if(bBreak) {
		        		break;
		        	}
	        	}
				
				sb.append(text.charAt(i));
	        }
	        
	        return sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Skips to the '>' that closes startTag so its attributes are dropped, then collects up to
     * endTag or the end of text, e.g. "<label for=x>Docs</label>" gives "Docs".
     */
    String extractElementText(String text, int offset, String startTag, String endTag) {
    	try {
	        if(!FileUtil.isNotEmpty(text) || !FileUtil.isNotEmpty(startTag) || !FileUtil.isNotEmpty(endTag)) {
	        	return null;
	        }
	        
	        int length = text.length();
	        
	        if(offset >= length) {
	        	return null;
	        }
	        
	        boolean bFound = false;
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, startTag)) {
	        		i += startTag.length();
	        		offset = i;
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(!bFound) {
	        	return null;
	        }
	        
	        bFound = false;
	        
	        for(int i = offset; i < length; ++i) {
	        	char ch = text.charAt(i);
	        	if(ch == '>') {
	        		i += 1;
	        		offset = i;
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(!bFound) {
	        	return null;
	        }
	        
	        StringBuilder sb = new StringBuilder();
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, endTag)) {
	        		break;
	        	}
	        	
	        	char ch = text.charAt(i);
	        	
	        	sb.append(ch);
	        }
	        
	        return sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Gives -1 for an empty pattern, null text or an offset at or past the end.
     */
    int indexOfFrom(String text, int offset, String matchingText) {
    	try {
	        if(!FileUtil.isNotEmpty(matchingText)) {
	        	return -1;
	        }
	        
	        if(text == null) {
	        	return -1;
	        }
	        
	        int length = text.length();
	        
	        if(offset >= length) {
	        	return -1;
	        }
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, matchingText)) {
	        		return i;
	        	}
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return -1;
    }
    
    /**
     * Drops only a leading run of digits: "12abc" gives "abc", "123" gives "", "a12" is unchanged.
     */
    String stripLeadingNumber(String text) {
    	if(text == null) {
    		return text;
    	}
    	
    	try {
	        int length = text.length();
	        
	        if(length <= 0) {
	        	return text;
	        }
	        
	        char ch = text.charAt(0);
	        if(!FileUtil.isDigit(ch)) {
	        	return text;
	        }
	        
	        int i = 1;
	        for(; i < length; ++i) {
	        	ch = text.charAt(i);
	        	
	        	if(!FileUtil.isDigit(ch)) {
	        		break;
	        	}
	        }
	        
	        StringBuilder sb = new StringBuilder();
	        for(; i < length; ++i) {
	        	ch = text.charAt(i);
	        	sb.append(ch);
	        }
	        
	        text = sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return text;
    }
    
    /**
     * Null never matches, not even null against null.
     */
    boolean isSameText(String str1, String str2) {
    	if(str1 == null || str2 == null) {
    		return false;
    	}
    	
    	try {
	        if(str1.equals(str2)) {
	        	return true;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return false;
    }
    
    // Replaces each <a href=...>title</a> with "title → link" (or just the link when both are equal)
    String extractAnchorText(String html, int openindex) {
    	if(html == null) {
    		return html;
    	}
    	
    	try {
	        int len = html.length();
	        
	        if(openindex >= len) {
	        	return html;
	        }
	
	        StringBuilder sb = new StringBuilder();
	        StringBuilder link = null;
	        StringBuilder title = null;
	        
	        boolean bLink = false;
	        boolean bTitle = false;
	        for(int i = openindex; i < len; ++i) {
		        char ch = html.charAt(i);
		        
		        if(FileUtil.matchesAt(html, i, "<a href=")) {
		        	i += "<a href=".length();
			        
			        if(html.charAt(i) == '"') {
			        	i += 1;
			        }
		        	
		        	// Steps back one because the loop's ++i lands on the first link character.
		        	i -= 1;
		        	
		        	bLink = true;
		        	continue;
		        }
		        
		        if(bLink) {
			        if(ch == '>' || ch == '"') {
			        	if(ch == '"') {
			        		char next = html.charAt(i + 1);
			        		
			        		if(next != '>') {
			        			if(link == null) {
			        				link = new StringBuilder();
			        			}
			        			
			        			link.append(next);
			        			continue;
			        		}
			        		
			        		// A closing quote followed by '>' ends the href; this skips the '>' as
			        		// well.
			        		i += 1;
			        	} else if(ch != '>') {
		        			if(link == null) {
		        				link = new StringBuilder();
		        			}
		        			
		        			link.append(ch);
		        			continue;
				        }
			        	
		        		bLink = false;
		        		bTitle = true;
			        } else {
	        			if(link == null) {
	        				link = new StringBuilder();
	        			}
	        			
	        			link.append(ch);
			        }
		        } else if(bTitle) {
		        	// Both builders are emptied rather than dropped, so the next anchor starts
		        	// empty but reuses them.
		        	if(FileUtil.matchesAt(html, i, "</a>")) {
			        	i += "</a>".length();
	        			if(title != null) {
				        	String title2 = stripLeadingNumber(title.toString());
				        	String link2 = link.toString();
				        	
				        	if(isSameText(title2, link2)) {
				        		sb.append(link2);
				        	} else {
				        		sb.append(title2 + " → " + link2);
				        	}
	        			}
		        		
		        		if(link != null) {
		        			link.delete(0, link.length());
		        		}
		        		
		        		if(title != null) {
		        			title.delete(0, title.length());
		        		}
		        		
			        	// Offsets the loop's ++i so scanning resumes right after "</a>".
			        	i -= 1;
		        		bTitle = false;
		        	} else {
	        			if(title == null) {
	        				title = new StringBuilder();
	        			}
	        			
	        			title.append(ch);
		        	}
		        } else {
		        	sb.append(ch);
		        }
	        }
	        html = sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return html;
    }
    
    /**
     * An item holding a checkbox followed by a label is a folder whose children come from the
     * nested list; anything else becomes a leaf. Returns at "</ul>" with offset past it.
     */
    ParseCursor parseListItems(String html, ParseCursor parser, int length, FileUtil.TreeNode currentParentNode) {
    	try {
	        String[] terminators = null;
	        
	        while(parser.offset < length) {
	        	if(FileUtil.matchesAt(html, parser.offset, "<li>")) {
	        		parser.offset += "<li>".length();
	        		
	        		if(terminators == null) {
	        			terminators = new String[] {"</li>", "</label>"};
	        		}
	        		
	        		String item = substringUntilAny(html, parser.offset, terminators);
	        		
	        		int checkboxIndex = indexOfFrom(item, 0, "<input type=\"checkbox\"");
	        		
	        		int labelIndex = -1;
	        		String folder = null;
	        		
	        		if(checkboxIndex >= 0) {
	        			labelIndex = indexOfFrom(item, checkboxIndex, "<label");
	        			
	        			if(labelIndex >= 0) {
	        				folder = extractElementText(item, labelIndex, "<label", "</label>");
	        			}
	        		}
	        		
	        		if(FileUtil.isNotEmpty(folder)) {
	        			folder = extractAnchorText(folder, 0);
	        			
	        			if(FileUtil.isNotEmpty(folder)) {
		        			// Index 0 only happens on the first folder from buildListTree: it
		        			// renames the placeholder child instead of adding one, and numbering
		        			// goes on at 2 because sortOrder 0 and 1 are taken by the root and the
		        			// placeholder.
		        			if(parser.index == 0) {
		        				currentParentNode.children.get(0).setName(folder);
		        				
		        				parser.index = 2;
		        			} else {
		        				FileUtil.TreeNode folderNode = currentParentNode.addChild(folder);
		        				folderNode.sortOrder = parser.index++;
		        				
		        				if(folderNode != null) {
		        					folderNode.addPrefix("[+] ", 0);
		        					
		        					// The nested call shares the cursor, so its progress through
		        					// the text and its numbering carry back here.
		        					parser = parseListItems(html, parser, length, folderNode);
		        				}
		        			}
	        			}
	        		} else {
	        			String content = extractAnchorText(item, 0);
	        			FileUtil.TreeNode itemNode = currentParentNode.addChild(content);
        				itemNode.sortOrder = parser.index++;
	        		}
	        	} else if(FileUtil.matchesAt(html, parser.offset, "</ul>")) {
	        		parser.offset += "</ul>".length();
	        		
	        		return parser;
	        	}
	        	
	        	// Scans one character at a time after each step, including after a handled tag.
	        	parser.offset += 1;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return parser;
    }
    
    FileUtil.TreeNode buildListTree(String html) {
    	try {
	        if(!FileUtil.isNotEmpty(html)) {
	        	return null;
	        }
	        
	        FileUtil.TreeNode node = new FileUtil.TreeNode();
	        node.isRoot = true;
	        
	        int length = html.length();
	        
	        // The root and its placeholder take sortOrder 0 and 1; the cursor starts at index 0 so
	        // the first folder label renames this placeholder.
	        FileUtil.TreeNode parentNode = node.addChild("\ubfcc\ub9ac(root)");
			node.sortOrder = 0;
			parentNode.sortOrder = 1;
	        
	        ParseCursor parser = new ParseCursor();
	        parseListItems(html, parser, length, node);
	        
	        return node;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * Each "<i>" adds a child named by its text without single quotes; "<c>" opens the children of
     * the last added node and "</c>" closes the level. A "<c>" before any "<i>" does not recurse,
     * and its content stays at this level.
     */
    ParseCursor parseItalicItems(String html, ParseCursor parser, int length, FileUtil.TreeNode currentParentNode) {
    	FileUtil.TreeNode node = null;
    	
    	try {
	        while(parser.offset < length) {
	        	if(FileUtil.matchesAt(html, parser.offset, "<i>")) {
	        		String name = FileUtil.substringBetween(html, parser.offset, "<i>", "</i>");
	        		
	        		if(FileUtil.isNotEmpty(name)) {
	        			name = removeChar(name, '\'');

	        			node = currentParentNode.addChild(name);
	        			node.sortOrder = parser.index++;
	        		}
	        	} else if(FileUtil.matchesAt(html, parser.offset, "<c>")) {
	        		parser.offset += "<c>".length();
	        		
	        		if(node != null) {
	        			node.addPrefix("[+] ", 0);
	        			
	        			parser = parseItalicItems(html, parser, length, node);
	        		}
	        	} else if(FileUtil.matchesAt(html, parser.offset, "</c>")) {
	        		parser.offset += "</c>".length();
	        		
	        		return parser;
	        	}

        		parser.offset += 1;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return parser;
    }
    
    FileUtil.TreeNode buildItalicTree(String html) {
    	try {
	        if(FileUtil.isEmpty(html)) {
	        	return null;
	        }
	        
	        FileUtil.TreeNode root = new FileUtil.TreeNode();
	        root.isRoot = true;
	        
	        int length = html.length();
	        
	        FileUtil.TreeNode firstNode = root.addChild("\ubfcc\ub9ac(root)");
	        root.sortOrder = 0;
	        firstNode.sortOrder = 1;
	
	        ParseCursor parser = new ParseCursor();
	        parser.offset = 0;
	        // Starting at 2 keeps the placeholder's name and the sortOrder 0 and 1 of the root and
	        // placeholder.
	        parser.index = 2;
	        parseItalicItems(html, parser, length, root);
	        
	        return root;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * Each matching character is swapped one for one with its toFullWidth form, so the length
     * stays the same; without a match the input instance is returned.
     */
    String replaceInvalidChars(String str) throws Exception {
        if (str == null) {
			return null;
		}
        
        int strlen = str.length();
        
        if (strlen < 1) {
			return str;
		}
        
        boolean bFound = false;
        
        char ch;
        for(int i = 0; i < strlen; ++i) {
        	ch = str.charAt(i);
        	
        	if(isSpecialChar(ch)) {
        		bFound = true;
        		break;
        	}
        }
        
        if(bFound) {
            StringBuilder strbuf = new StringBuilder();
            
            for(int i = 0; i < strlen; ++i) {
            	ch = str.charAt(i);
            	
            	if(isSpecialChar(ch)) {
            		ch = toFullWidth(ch);
            	}

            	strbuf.append(ch);
            }
            
            str = strbuf.toString();
        }
        
        return str;
    }
    
    void checkFileName(String fileName) {
    	try {
	    	// Cleared first so that an empty or unresolvable name leaves linkUrl null with status
	    	// 2.
	    	linkUrl = null;
	    	
	        if(!FileUtil.isNotEmpty(fileName)) {
	        	pageLayer.status.setStatus(2);
	        	return;
	        }
	        
	    	if(FileUtil.isUrl(fileName)) {
	    		fileName = FileUtil.extractUrl(fileName);
	    	}
	    	
	    	linkUrl = FileUtil.toFileUrl(fileName);
	    	
	    	if(FileUtil.isNotEmpty(linkUrl)) {
	        	pageLayer.status.setStatus(0);
	    	} else {
	    		pageLayer.status.setStatus(2);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    String makeUniqueFileName(String dirName, String baseName) {
    	try {
	        if(FileUtil.isEmpty(dirName)) {
	        	return baseName;
	        }
	        
	        if(FileUtil.isEmpty(baseName)) {
	        	return baseName;
	        }
	        
	        // dirName is joined directly to the name, so it must end with a separator.
	        if(!FileUtil.exists(dirName + baseName)) {
	        	return baseName;
	        }
	        
	        String name = FileUtil.getBaseName(baseName);
	        
	        String postfix = FileUtil.getExtension(baseName);
	
	        // Retries until a free name such as "a_<millis>.txt" turns up; a retry within the same
	        // millisecond builds the same name again.
	        while(true) {
	        	String newName = name + "_" + System.currentTimeMillis() + "." + postfix;
	        	
	            if(!FileUtil.exists(dirName + newName)) {
	            	return newName;
	            }
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * With isCopy the copy suffix is added first and numbering starts at 2, e.g. "a.txt" then "a -
     * 사본.txt" then "a - 사본(2).txt"; without it "a(2).txt", "a(3).txt". The i > 0 bound ends the
     * loop only when int wraps, and then null is returned.
     */
    String makeUniqueCopyName(String dirName, String fileName, boolean isCopy) {
    	try {
	        if(isCopy) {
	            if(!FileUtil.exists(dirName + fileName)) {
	            	return fileName;
	            }
	            
	            String postFix = FileUtil.getExtension(fileName);
	            String baseName = FileUtil.getBaseName(fileName);
	            
	            baseName += " - 사본";
	            
	            if(!FileUtil.exists(dirName + baseName + "." + postFix)) {
	            	return baseName + "." + postFix;
	            } else {
	            	for(int i = 2; i > 0; ++i) {
	            		fileName = baseName + "(" + i + ")." + postFix;
	
	            		if(!FileUtil.exists(dirName + fileName)) {
	            			return fileName;
	            		}
	            	}
	            }
	        } else {
	            if(!FileUtil.exists(dirName + fileName)) {
	            	return fileName;
	            }
	            
	            String postFix = FileUtil.getExtension(fileName);
	            String baseName = FileUtil.getBaseName(fileName);
	            
	            for(int i = 2; i > 0; ++i) {
	        		fileName = baseName + "(" + i + ")." + postFix;
	
	        		if(!FileUtil.exists(dirName + fileName)) {
	        			return fileName;
	        		}
	            }
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    void startSaveTask() {
    	try {
	        // Fields are read when the thread runs, not when it is started, so later changes to
	        // the path or name reach the write.
	        Thread thread = new Thread() {
	        	
				@Override
				public void run() {
					try {
						FileUtil.writeTree(true, FileUtil.parentDir(currentPath), basePath, currentFileName, 0L);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    void startSaveCopyTask() {
    	try {
	        Thread thread = new Thread() {
	        	
				@Override
				public void run() {
					try {
				    	String extension = FileUtil.getExtension(currentFileName);
				    	String fileName = FileUtil.getBaseName(currentFileName) + " - 사본";
				    	
				    	// The copy suffix is already in the name, so false is passed to keep it
				    	// from being added twice.
				    	fileName = makeUniqueCopyName(basePath, fileName + "." + extension, false);
				    	
						String result = FileUtil.writeTree(true, FileUtil.parentDir(currentPath), basePath, fileName, 0L);
						
						if(FileUtil.isSuccess(result)) {
							// Shown without the extension.
							String name = FileUtil.getBaseName(fileName);
							
							notifier.showDialog("성공: 저장\n(Success: saved)\n\n* 생성한 트리의 이름\n(Name of the tree created):\n\n" + name);
						} else {
							notifier.showFailure(result);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * No upper bound: counts up from 2 until a free name is found, e.g. "a.txt" then "a(2).txt".
     */
    String makeNumberedName(String basePath, String fileName) {
        if(FileUtil.exists(basePath + fileName)) {
            
        	String baseName = FileUtil.getBaseName(fileName);
        	String extension = FileUtil.getExtension(fileName);
        	
                for(int i = 2;; ++i) {
                    String newName = baseName + "(" + i + ")." + extension;
                    if(!FileUtil.exists(basePath + newName)) {
                        return newName;
                    }
                }
        }
        
        return fileName;
    }
}
