/*
 * Lists local directory contents as Document objects and deletes, creates and copies files on
 * disk. getFolder and createDocFromFile both go through createDocsFromFiles, which fills each
 * Document's path, id, name, date and size, recursing through folders to total their size.
 */
package core.valtaren.com.localfiles;

import core.valtaren.com.models.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SDFileService {
	
	private final static SDFileService sInstance = new SDFileService();

	// Constructor don't allow creation of objects outside
	private SDFileService() {
	}
	
	public static SDFileService getInstance() {
	    return sInstance;
	}
	
	public ArrayList<Document> getFolder(String path){
		
		// A null or blank path gives an empty list rather than listing the working directory.
		if(path == null || path.trim().length() == 0)
			return new ArrayList<Document>();
		
		File dir = new File(path);
		File[] files = dir.listFiles();
		
		// listFiles is null when the path is not a directory or cannot be read.
		if (files == null){            
            return new ArrayList<Document>();
		} else {
		    return createDocsFromFiles(files);
		}
		
	}
	
	/**
	 * Converts to an array and shares the array overload's logic.
	 */
	public static ArrayList<Document> createDocsFromFiles(ArrayList<File> fileList){
		return createDocsFromFiles(fileList.toArray(new File[fileList.size()]));
	}

    public static Document createDocFromFile(File file){
        File[] files = new File[1];
        files[0] = file;
        ArrayList<Document> result = createDocsFromFiles(files);
        if(result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

	public static ArrayList<Document> createDocsFromFiles(File[] files) {
		
		ArrayList<Document> documents = new ArrayList<Document>();
		
		for(File file : files) {
			
			boolean isDir = file.isDirectory();
			Document doc = new Document();
			doc.setFullPath(file.getAbsolutePath());
			// The id comes from File.hashCode, which depends on the path, so it changes when a
			// file moves.
			doc.setId(String.valueOf(file.hashCode()));
			doc.setIsFolder(isDir);
			doc.setLocal(true);
			doc.setName(file.getName());
			Date fileModifiedDate = new Date(file.lastModified());
			// The date only, formatted in the default locale.
			doc.setDateString(DateFormat.getDateInstance().format(fileModifiedDate));
			
			if(!isDir){
				doc.setSize(file.length());
			}
			else {
				// A folder's size is the recursive total of the file lengths under it.
				doc.setSize(getFolderSize(file));
			}
			documents.add(doc);
	    }
		return documents;
	}

	public boolean deleteDocument(Document doc){
		File file = new File(doc.getFullPath());
		// Folders are emptied depth-first; the first failure stops the walk and leaves what was
		// already deleted gone.
		return delete(file);
	}

	public boolean createFolder(String folderName, String parentPath){
        File parentDir = new File(parentPath);
        File newDir = new File(parentDir, folderName);
        // Creates missing parents too; returns false if the folder already exists.
        return newDir.mkdirs();
	}
	
	/**
	 * Overwrites dst; any exception is printed and reported as false.
	 */
	public boolean copy(File src, File dst) {
		try{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Stops at end of stream, when read returns -1.
			while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
	}

	private boolean delete(File file){
		if (file.isDirectory()){
			File[] children = file.listFiles();
			if (children != null) {
				for(File child: children) {
					if(!delete(child))
						return false;
				}
			}
		}

		return file.delete();
	}

	/**
	 * Unreadable folders contribute 0 instead of failing.
	 */
	public static long getFolderSize(File dir) 
	{ 
		long size = 0; 
		if(dir.listFiles() != null){
		File[] list = dir.listFiles();
	
			for(File file:list){
			if(file.isFile())
			    size += file.length(); 
			else
			    size += getFolderSize(file); 
			}
		}
		return size; 
	}
}
