/*
 * Builds zip archives from a directory tree or from a list of absolute file paths, and extracts
 * archives into a directory, using the Apache Ant zip classes so that entry names can be read and
 * written in a chosen character encoding. compressDirectory walks the tree into a flat list with
 * getFileList, then compressFileList opens one output stream and writes each file through
 * _archive, reporting percent progress to an optional TaskWithProgress. unZip counts the entries
 * in a first pass, extracts them in a second, and returns the sorted top-level files and
 * directories it wrote. decode extracts the same way but signals failure by returning false. Both
 * extractors check every entry name with resolveEntryFile.
 */
package com.zenvitec.palu.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipCompressUtils {

	/**
	 * Encoding for entry names in every archive that compressFileList writes.
	 */
	static String _encoding = "UTF8";
	//多重圧縮の為のメソッド。
	public static boolean compressDirectory(File _zipFile,
			File _compressDirectory) {
		// Delegates with no progress reporting.
		return compressDirectory(_zipFile, _compressDirectory, null);
	}
	
	public static boolean compressDirectory(File _zipFile,
			File _compressDirectory, TaskWithProgress _taskProgress) {
		ArrayList<String> fileList = new ArrayList<String>();
		// The base is the parent of the compressed directory, so every entry name starts with that
		// directory's own name. It is absolute, like the listed file paths.
		String baseDirectoryPath = _compressDirectory.getAbsoluteFile().getParent();
		// Only regular files are listed, so empty directories produce no entries.
		ZipCompressUtils.getFileList(_compressDirectory, fileList);
		boolean result = ZipCompressUtils.compressFileList(_zipFile,
				baseDirectoryPath, fileList, _taskProgress);
		// Progress is set to 100 whether or not compression succeeded.
		if (_taskProgress != null) {
			_taskProgress.setProgressState(100);
		}
		return result;
	}

	//compressDirectoryから呼び出す　ファイルリストを取得するメソッド
	private static void getFileList(File _directory, ArrayList<String> _list) {
		// A plain file as argument leaves the list empty, which gives an archive with no entries.
		if (_directory.isDirectory()) {
			File[] files = _directory.listFiles();
			for (File file : files) {
				if (file.isDirectory())
					ZipCompressUtils.getFileList(file, _list);
				else
					_list.add(file.getAbsolutePath());
			}
		}
	}

	//多重圧縮の為のメソッド。
	public static boolean compressFileList(File _zipFile,
			String _baseDirectoryPath, ArrayList<String> _fileList) {
		// Delegates with no progress reporting.
		return compressFileList(_zipFile, _baseDirectoryPath, _fileList, null);
	}
	
	//実際にzipファイルを作っているのはここですよ
	public static boolean compressFileList(File _zipFile,
			String _baseDirectoryPath, ArrayList<String> _fileList,
			TaskWithProgress _taskProgress) {
		
		int totalSize = _fileList.size();
		int arraySize = 0;
		ZipOutputStream zos = null;
		try {
			// Any existing file at _zipFile is overwritten.
			zos = new ZipOutputStream(new FileOutputStream(_zipFile));
			for (int i = 0; i < _fileList.size(); i++) {
				File file = new File(_fileList.get(i));
				// The entry name is the absolute path with the leading base directory and separator
				// dropped. For example, base "/data" and file "/data/docs/a.txt" give "docs/a.txt".
				// A file that can't be archived fails the whole archive.
				if (!ZipCompressUtils._archive(
						zos,
						_zipFile,
						file,
						file.getAbsolutePath().substring(_baseDirectoryPath.length() + 1),
						ZipCompressUtils._encoding)) {
					// The finally block still closes the stream, so a partly written archive stays
					// on disk.
					return false;
				}
				
				//圧縮の進捗状況を反映する
				arraySize++;
				// Progress is reported after every 10th file, or after every file when the list
				// holds 30 or fewer. The float division keeps small fractions: with 30 files, the
				// 7th gives 7/30*100, which is 23.
				if (_taskProgress != null && (arraySize % 10 == 0 || totalSize <= 30)) {
					_taskProgress.setProgressState((int) ((float)arraySize/totalSize*100));	
				}
				
			}
			return true;
		} catch (Exception e) {
			// Any exception, including one from the substring when a path is not under the base,
			// turns into false.
			return false;
		} finally {
			// Each closing step has its own try, so a failure in one doesn't skip the ones after
			// it.
			if (zos != null) {
				try {
					zos.closeEntry();
				} catch (Exception e) {
				}
				try {
					zos.flush();
				} catch (Exception e) {
				}
				try {
					zos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static void archive(ZipOutputStream _out, File _zipFile,
			File _file, String _basePath) {
		archive(_out, _zipFile, _file, _basePath, null);
	}

	private static void archive(ZipOutputStream _out, File _zipFile,
			File _file, String _basePath, TaskWithProgress _taskProgress) {
		if (_file.isDirectory()) {
			File[] files = _file.listFiles();
			for (File file : files) {
				if (file.isDirectory())
					ZipCompressUtils.archive(_out, _zipFile, file, _basePath,
							_taskProgress);
				else {
					if (file.getAbsoluteFile().equals(_zipFile))
						continue;

					ZipCompressUtils._archive(_out, _zipFile, file, file
							.getAbsolutePath().substring(_basePath.length() + 1),
							ZipCompressUtils._encoding);
					if (_taskProgress != null) {
						if (_taskProgress.getProgressState() < 80) {
							_taskProgress.setProgressState(_taskProgress
									.getProgressState() + 10);
						}
					}

				}
			}
		}
	}

	//これらはcompressFileListの多重圧縮の為のメソッド。
	private static boolean _archive(ZipOutputStream _out, File _zipFile,
			File _file, String _basePath, String _encoding) {
		BufferedInputStream bis;
		// Compression level and name encoding are set again on every call, before putNextEntry, so
		// the new entry's name uses that encoding.
		_out.setLevel(5);
		_out.setEncoding(_encoding);

		try {
			// Despite its name, _basePath is the entry name inside the archive.
			_out.putNextEntry(new ZipEntry(_basePath));
			bis = new BufferedInputStream(new FileInputStream(_file));
			int readBytes = 0;
			byte[] buf = new byte[1024];
			// Copies the file in 1024-byte chunks until read returns -1.
			while ((readBytes = bis.read(buf, 0, 1024)) != -1) {
				_out.write(buf, 0, readBytes);
			}
			bis.close();
			_out.closeEntry();
			return true;
		} catch (Exception e) {
			// The failure is printed and reported as false, which makes compressFileList abandon
			// the whole archive.
			e.printStackTrace();
			return false;
		}

	}
	
	/**
	 * Extracts every entry under _destDir and returns the entries directly inside it, sorted. Null
	 * arguments and an empty charset are rejected up front, and a path that escapes _destDir
	 * throws IOException. _taskProgress is called with no null check, so callers must pass one.
	 */
	public static List<File> unZip(File _zipFile, File _destDir, String _charSet, TaskWithProgress _taskProgress) 
			throws FileNotFoundException, ZipException, IOException {
		
		if(_zipFile==null) {
			throw new IllegalArgumentException("引数(zipFile)がnullです。");
		}
		if(_destDir==null) {
			throw new IllegalArgumentException("引数(outputDir)がnullです。");
		}
		if(_charSet==null || _charSet.isEmpty()) {
			throw new IllegalArgumentException("引数(charset)がnullまたは空文字です。");
		}
		
		// A destination that doesn't exist yet is allowed; mkdirs creates it while entries are
		// written.
		if(_destDir.exists() && !_destDir.isDirectory()) {
			throw new IllegalArgumentException("引数(outputDir)はディレクトリではありません。outputDir="+_destDir);
		}

		Set<File> rootEntries = new HashSet<File>();
		Set<File> createDirs = new HashSet<File>();
		
		ZipFile zipFile = null;
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			zipFile = new ZipFile(_zipFile, _charSet);
			
			//計算用
			int arraySize = 0;
			
			// The first pass only counts entries, so that progress can be a percentage of the
			// total.
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> en = zipFile.getEntries();
			while(en.hasMoreElements()){
				en.nextElement();
				arraySize++;
			}
			
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			int count = 0;
			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File outFile;
				if(entry.isDirectory()) {
					// ディレクトリの場合は深い階層の場合を考え、
					// 単純にmkdirs()で処理する
					outFile = resolveEntryFile(_destDir, entry.getName());
					
					//ルートディレクトリを登録する
					File parent = outFile.getParentFile();
					// A directory entry directly under _destDir counts as a top-level result.
					if (parent.equals(_destDir)) {
						rootEntries.add(outFile);
					}

					if(!outFile.exists()) {
						outFile.mkdirs();
					}
				} else {
					outFile = resolveEntryFile(_destDir, entry.getName());
					File parent = outFile.getParentFile();
					
					//ルートディレクトリを登録する
					if (parent.equals(_destDir)) {
						rootEntries.add(outFile);
					}

					// 同じ階層のディレクトリを複数回作らないように、チェック
					if(!createDirs.contains(parent)){
						createDirs.add(parent);
						
						//ルートディレクトリを登録する
						rootEntries.add(getRootDir(_destDir, outFile));
						
						if(!parent.exists()) {
							parent.mkdirs();
						}
					}
					
					try {
						// An existing file at the target path is overwritten.
						fos = new FileOutputStream(outFile);
						is = zipFile.getInputStream(entry);
						byte[] buf = new byte[1024];
						int len =0;
						while( (len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
						fos.flush();
					} finally {
						if(fos!=null) {
							try {
								fos.close();
							} catch(IOException t) {}
						}
						if(is!=null) {
							try {
								is.close();
							} catch(IOException t) {}
						}
					}
				}
				
				count++;
				// Same rule as in compressFileList: every 10th entry, or every entry when there
				// are 30 or fewer.
				if(count % 10 == 0 || arraySize <= 30) {
					_taskProgress.setProgressState((int) ((float)count/arraySize*100));	
				}
			}			
		} finally {
			if(zipFile!=null) {
				try {
					zipFile.close();
				} catch(IOException t) {}
			}
		}
		
		//念のためルートディレクトリを並び替え
		ArrayList<File> list = new ArrayList<File>(rootEntries);
		// File sorts by path name, so the result is in lexicographic path order.
		Collections.sort(list);
		_taskProgress.setProgressState(100);
		return list;
	}

	/**
	 * Joins _name to _baseDir and rejects it when its canonical path lies outside the base. For
	 * example, base /out and name ../etc/x resolve to /etc/x and throw. The separator added to the
	 * prefix keeps /outside from matching /out. The returned File is the joined path, not the
	 * canonical one.
	 */
	private static File resolveEntryFile(File _baseDir, String _name) throws IOException {
		File file = new File(_baseDir, _name);
		String basePath = new File(_baseDir, "").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("エントリが出力先ディレクトリの外を指しています。entry=" + _name);
		}
		return file;
	}

	/**
	 * Walks up from _entry until reaching the child of _baseDir, and returns null if the chain of
	 * parents runs out first. File.equals compares paths, so _baseDir must have the same form as
	 * the base that _entry was built from.
	 */
	private static File getRootDir(File _baseDir, File _entry) {

		File parent = _entry.getParentFile();
		if (parent == null) {
			return null;
		}

		if (parent.equals(_baseDir)) {
			return _entry;
		}

		return getRootDir(_baseDir, parent);
	}
	
	/**
	 * Creates _directory if it is missing and extracts every entry. Open and extraction failures
	 * are printed and returned as false, and true means every entry was written.
	 */
	public static boolean decode(File _zipfile, File _directory, String _encoding) throws Exception {

		InputStream is = null;
		ZipFile zipFile = null;
		FileOutputStream os = null;
		if (!_directory.exists()) {
			_directory.mkdirs();
		}

		try {
			zipFile = new ZipFile(_zipfile, _encoding);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			Enumeration<?> e = zipFile.getEntries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String name = "";
				if (entry.isDirectory()) {
					name = entry.getName();
					File dir = resolveEntryFile(_directory, name);
					dir.mkdirs(); 		
				} else {
					name = entry.getName();
					File file = resolveEntryFile(_directory, name);
					is = zipFile.getInputStream(entry);
					file.getParentFile().mkdirs();
					os = new FileOutputStream(file);
					int readBytes = 0;
					byte[] buf = new byte[256];
					// Copies 256 bytes at a time until read returns a count of zero or less.
					while ((readBytes = is.read(buf)) > 0) {
						os.write(buf, 0, readBytes);
					}
					os.close();
					is.close();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) try { os.close(); } catch (Exception e) {}
			if (is != null) try { is.close(); } catch (Exception e) {}
			if (zipFile != null) try { zipFile.close(); } catch (Exception e) {}
		}

		try {
			zipFile.close();
		} catch (Exception e) {}

		return true;

	}
}
