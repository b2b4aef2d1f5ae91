package net.obmetra.balance;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmetra.balance.report.ExcelReport;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@EBean
public class FileManager {

	// === Constants ===

	private static final String TAG = FileManager.class.getSimpleName();

	public static final String DATA_EXT = ".xdat";
	public static final String PROJ_EXT = ".xpr";
	public static final String REPORT_EXT = ".xls";
	
	public static final String REPORTS_FOLDER = "Reports";

	public static final String TEXT1 = "filename";
	public static final String TEXT2 = "date";

	// ---- Properties

	@RootContext
	Context context;

	public boolean extStorageReadable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(state));
	}

	public boolean extStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns true also when the folder already existed; only isDirectory decides.
	 */
	public boolean createAppFolder() {
		File f = new File(getAppFolder());
		f.mkdirs();
		return f.isDirectory();
	}

	// ==== Save report into reports folder ===
	
	public boolean saveReportFile(ExcelReport r) {
		boolean result = false;
		try {
			// check or create directory
			File dir = new File(getAppFolder() + File.separator + REPORTS_FOLDER);
			// Saves only if Reports exists or could be created; otherwise returns false without
			// calling save.
			if (dir.exists() || dir.mkdirs()) {
				// save report
				result = r.save(dir);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Search data files for one project.
	 * 
	 * @param projectName Name of project
	 * @return List of files in root of project dir
	 */
	public List<File> getFilesForProject(String projectName) {
		List<File> result;
		String path = getAppFolder();
		if (path == null) {
			Log.e(TAG, "Can't access external folder");
			result = new ArrayList<File>();
		} else {
			File dir = new File(path);
			// Matches projectName_*.xdat. For project "A", "A_1.xdat" matches and "AB_1.xdat" does
			// not.
			final String fileStart = String.format("%s%s", projectName, "_");
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(fileStart) && filename.endsWith(DATA_EXT);
				}
			});
			// listFiles returns null when the folder is missing or unreadable; this gives an empty
			// list instead.
			if (files == null) {
				result = new ArrayList<File>();
			} else {
				// Arrays.asList is fixed-size, so callers cannot add to or remove from the result.
				result = Arrays.asList(files);
			}
		}
		return result;
	}

	/**
	 * Store file into root of project dir.
	 * 
	 * @param filename
	 *            Name of saving file
	 * @param content
	 *            Data to save into file
	 * 
	 * @return result of operation true is ok
	 */
	public boolean saveFile(String filename, String content) {
		boolean result = false;
		String path = getAppFolder();
		// check if external file system is available
		if (path == null) {
			Log.e(TAG, "Can't access external folder");
			return result;
		}
		try {
			BufferedWriter out = null;
			// getAppFolder ends with a separator, so plain concatenation gives a valid path.
			String filepath = path + filename;
			// The extension is appended when missing, so "run1" is saved as "run1.xdat".
			if (filepath.endsWith(DATA_EXT) == false) {
				filepath += DATA_EXT;
			}
			// Written as UTF-8 regardless of the platform default charset.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), "UTF-8"));
			try {
				out.write(content);
			} finally {
				// Closed in finally so the stream is released even if write throws.
				out.close();
			}
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Can't write file", e);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when there is no external storage; otherwise the path always ends with a
	 * separator.
	 */
	private String getAppFolder() {
		String result;
		File path = Environment.getExternalStorageDirectory();
		if (path == null) {
			Log.e(TAG, "Can't access external folder");
			result = null;
		} else {
			result = path.getAbsolutePath() + File.separator + "ValveData" + File.separator;
		}
		return result;
	}

	/**
	 * Get list of all files with extension in folder.
	 * 
	 * @param extension
	 *            Extension of filtered files
	 * @param folder
	 *            Optional in-folder, can be null
	 * 
	 * @return List of files
	 */
	public List<File> getFiles(final String extension, String folder) {
		List<File> result = null;
		String path = getAppFolder();
		if (path == null) {
			Log.e(TAG, "Can't access external folder");
			result = new ArrayList<File>();
		} else {
			// search files
			if (!(folder == null || folder.isEmpty())) {
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}
				path += folder;
			}
			File dir = new File(path);
			try {
				// Creating the folder makes a first listing return empty rather than null.
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<File>();
			}
			
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Only the suffix is checked: with ".xdat", "a.xdat" matches and "a.xdat.bak"
					// does not.
					return filename.endsWith(extension);
				}
			});
			if (files == null) {
				result = new ArrayList<File>();
			} else {
				result = Arrays.asList(files);
			}
		}
		return result;
	}

	/**
	 * Get list of all files with extension in root of project dir.
	 * 
	 * @param extension
	 *            Extension of filtered files
	 * @param useProjectsFolder
	 *            Whether append suffix of user projects folder
	 * 
	 * @return List of files
	 */
	public List<File> getFiles(final String extension, boolean useProjectsFolder) {
		// true lists the "Projects" subfolder; false lists the app folder itself.
		return getFiles(extension, useProjectsFolder ? "Projects" : null);
	}

	/**
	 * Scan directory and build descriptions of matching files.
	 * 
	 * @return List of files' description
	 */
	public List<Map<String, ?>> getDataFileDescriptions() {
		List<File> files = getFiles(DATA_EXT, false);
		List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();
		for (File f : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(TEXT1, f.getName());
			// An empty string when the file has no readable date.
			item.put(TEXT2, getDate(f));
			result.add(item);
		}
		return result;
	}

	/**
	 * Read and return content of file
	 * 
	 * @param filename
	 *            Filename
	 * 
	 * @return Content of file
	 */
	public String getFileContent(String filename) {
		File f = getAbsolutePath(filename);
		String content;
		try {
			content = Utils.readFile(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File '" + filename + "' not found!");
			// A missing file yields an empty string, the same result as an empty file.
			content = "";
		}
		return content;
	}

	public File getAbsolutePath(String filename) {
		// getAppFolder already ends with a separator, so the path holds two in a row; java.io.File
		// collapses them.
		String path = getAppFolder() + File.separator + filename;
		return new File(path);
	}

	/**
	 * Read and return content of file
	 * 
	 * @param f
	 *            File
	 * 
	 * @return Content of file
	 */
	public String getFileContent(File f) {
		String content;
		try {
			content = Utils.readFile(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File '" + f.getName() + "' not found!");
			content = "";
		}
		return content;
	}

	/**
	 * Delete file named filename in root of project dir
	 * 
	 * @param filename
	 *            Filename
	 * 
	 * @return Operation results
	 */
	public boolean remove(String filename) {
		File f = getAbsolutePath(filename);
		// Returns false when the file does not exist or cannot be deleted.
		return f.delete();
	}

	// ==== Private ==================

	/**
	 * Read XML document from file and parse it to obtain the root element 'measurements'. From it's
	 * attribute extract date of file creation.
	 * 
	 * @param f
	 *            File
	 * 
	 * @return Date of file creation
	 */
	private String getDate(File f) {
		Element elementRoot; // XML document root
		String result;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not expand entity references from untrusted files
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(f);
			// read element
			Node node = doc.getElementsByTagName("measurements").item(0);
			elementRoot = (Element) node;
			result = elementRoot.getAttribute("date").toString();
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}

}
