/*
 * Loads and saves a property-list XML file that can hold a top-level array (strings, integers or
 * flat dicts) and a top-level flat dict, and exposes that content through list- and map-style
 * accessors. The constructor parses an existing file line by line into the array and dict fields.
 * Callers then change those fields through put, add, setDict, addArray, remove and replace.
 * saveAtomically persists them by writing a temporary file and renaming it over the target. The
 * parser expects one tag per line, which is the layout saveAtomically writes.
 */
package com.zenvitec.palu.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class PListUtil{

	private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";
	private final static String FILE_ENCODING = "UTF8";
	
	private final static String TAG_PLIST_START = "<plist version=\"1.0\">";
	private final static String TAG_PLIST_END = "</plist>";
	private final static String TAG_ARRAY_START = "<array>";
	private final static String TAG_ARRAY_END = "</array>";
	private final static String TAG_DICT_START = "<dict>";
	private final static String TAG_DICT_END = "</dict>";
	private final static String TAG_KEY_START = "<key>";
	private final static String TAG_KEY_END = "</key>";
	private final static String TAG_STRING_START = "<string>";
	private final static String TAG_STRING_END = "</string>";
	private final static String TAG_INTEGER_START = "<integer>";
	private final static String TAG_INTEGER_END = "</integer>";
	private final static String TAG_TRUE = "<true/>";
	private final static String TAG_FALSE = "<false/>";
	
	/**
	 * Top-level array, or null when none has been read or added; each dict read inside it becomes
	 * one of its elements.
	 */
	private List<Object> array = null;
	/**
	 * Top-level dict, or null; while read() is inside an array it temporarily holds the dict being
	 * filled until its closing tag moves it into the array.
	 */
	private Map<Object,Object> dict = null;
	private File m_path;
	
	/**
	 * Parses only when the file already exists; for a new path both containers stay null until
	 * put, add, setDict or addArray creates them.
	 */
	public PListUtil(File path){
		m_path = path;
		if( path.exists() ){
			read();
		}
	}
	
	/**
	 * Sums array elements and dict entries, so a file holding both reports the total; 0 when
	 * neither exists.
	 */
	public int size(){
		int size = 0;
		if( null != array ){
			size += array.size();
		}
		if( null != dict ){
			size += dict.size();
		}
		return size;
	}
	
	public boolean exists(){
		return m_path.exists();
	}
	
	public Map<Object,Object> getDict(){
		return dict;
	}
	
	public List<Object> getArray() {
		return array;
	}
	
	/**
	 * Returns the first dict in the array whose value under key equals value, else null; expects
	 * the array to be non-null. Matching uses equals, so an Integer stored under the key never
	 * matches the String argument.
	 */
	public Map<Object,Object> getDictOfArray(String key, String value){
		Iterator<Object> itr = array.iterator();
		while( itr.hasNext() ){
			Object i = itr.next();
			if( i instanceof Map<?,?> ){
				Map<?,?> map = (Map<?,?>)i;
				Object obj = map.get(key);
				if( null != obj ){
					if( obj.equals(value) ){
						return (Map<Object,Object>)map;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Each line is tested only for whether it contains a tag, so every element must sit on its own
	 * line. Any failure is logged and leaves whatever was parsed so far in the fields.
	 */
	private void read(){
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(new FileInputStream(m_path),FILE_ENCODING);
			BufferedReader br = new BufferedReader(reader);
			String line = null;
			boolean bPListStart = false;
			boolean bArray = false;
			boolean bDict = false;
			String currentKey = null;
			while( true ){
				line = br.readLine();
				if( null == line ){
					break;
				}
				// Parsing stops at the closing plist tag, but only once the opening one has been
				// seen.
				if( bPListStart && line.contains(TAG_PLIST_END) ){
					break;
				}
				// Only leading tabs are removed; leading spaces stay and end up in keys and string
				// values.
				line = line.replaceAll("^\\t+", "");
				// Inside an array, a closing dict moves the finished dict into the array and the
				// next lines are array values again. A top-level dict stays in the dict field.
				if( line.contains(TAG_DICT_END) ){
					if( bArray ){
						array.add(dict);
						dict = null;
						bDict = false;
					}
					continue;
				}
				else if( line.contains(TAG_ARRAY_END) ){
					bArray = false;
					continue;
				}
				else if( !bPListStart && line.contains(TAG_PLIST_START) ){
					bPListStart = true;
					continue;
				}
				else if( !bPListStart ){
					continue;
				}
				
				// A new array replaces any earlier one and leaves dict mode, so value lines go to
				// the array until a dict opens.
				if( line.contains(TAG_ARRAY_START) ){
					array = new ArrayList<Object>();
					bArray = true;
					bDict = false;
				}
				else if( line.contains(TAG_DICT_START) ){
					dict = new ConcurrentHashMap<Object, Object>();
					bDict = true;
				}
				else if( bDict ){
					// A key line only records the key, and the next value line is stored under it:
					// <key>name</key> then <string>abc</string> puts name -> abc.
					if( line.contains(TAG_KEY_START) ){
						line = line.replace(TAG_KEY_START, "");
						line = line.replace(TAG_KEY_END, "");
						currentKey = line;
					}
					else if( line.contains(TAG_TRUE) ){
						dict.put(currentKey, Boolean.valueOf(true));
					}
					else if( line.contains(TAG_FALSE) ){
						dict.put(currentKey, Boolean.valueOf(false));
					}
					else if( line.contains(TAG_STRING_START) ){
						line = line.replace(TAG_STRING_START, "");
						line = line.replace(TAG_STRING_END, "");
						dict.put(currentKey, line);
					}
					else if( line.contains(TAG_INTEGER_START) ){
						line = line.replace(TAG_INTEGER_START, "");
						line = line.replace(TAG_INTEGER_END, "");
						// An integer that does not parse, such as <integer>12a</integer>, is kept
						// as the String 12a.
						try{
							dict.put(currentKey, Integer.valueOf(line));
						}catch(Exception e){
							dict.put(currentKey, line);
						}
					}
				}
				else if( bArray ){
					if( line.contains(TAG_STRING_START) ){
						line = line.replace(TAG_STRING_START, "");
						line = line.replace(TAG_STRING_END, "");
						array.add(line);
					}
					else if( line.contains(TAG_INTEGER_START) ){
						line = line.replace(TAG_INTEGER_START, "");
						line = line.replace(TAG_INTEGER_END, "");
						try{
							array.add(Integer.valueOf(line));
						}catch(Exception e){
							array.add(line);
						}
					}
				}
			}
			br.close();
		} catch (Exception e) {
			Log.e("Palu","failed to read : " + m_path.getAbsolutePath());
			e.printStackTrace();
		}
	}
	/**
	 * Merges by each dict's root entry. Incoming items come first, then existing dicts whose root
	 * is not the root of any incoming dict; existing non-dict items are dropped. Example: existing
	 * roots a and b plus one incoming dict with root b give [incoming b, old a]. With no array
	 * yet, the list is copied in unchanged.
	 */
	public void addArray( List<Object> list){
		if( null == array ){
			array = new ArrayList<Object>();
			array.addAll(list);
		}
		else{
			List<Object> merged = new ArrayList<Object>();
			merged.addAll(list);
			Map<String,Map<Object,Object>> map = new HashMap<String,Map<Object,Object>>();
			Iterator<Object> itr = list.iterator();
			while(itr.hasNext()){
				Object i = itr.next();
				if( i instanceof Map<?,?> ){
					@SuppressWarnings("unchecked")
					Map<Object,Object> dict = (Map<Object, Object>) i;
					map.put((String)dict.get("root"), dict);
				}
			}
			itr = array.iterator();
			while(itr.hasNext()){
				Object i = itr.next();
				if( i instanceof Map<?,?> ){
					@SuppressWarnings("unchecked")
					Map<Object,Object> dict = (Map<Object, Object>) i;
					String key = (String) dict.get("root");
					Map<Object,Object> value = map.get(key);
					if( null == value ){
						merged.add(dict);
					}
				}
			}
			
			// Refills the same list object, so a list obtained earlier from getArray sees the
			// merged content.
			array.clear();			
			array.addAll(merged);
		}
	}
	/**
	 * Writes the array, then the dict, one element per line so read() can parse it back. The
	 * return value is the rename result, or false after an IOException.
	 */
	public boolean saveAtomically(){
		String tempPath = m_path.getAbsolutePath() + ".tmp";
		boolean rc = false;
		try {
			// Parent directories are created first so the temporary file can be opened beside the
			// target.
			if( !m_path.getParentFile().exists() ){
				m_path.getParentFile().mkdirs();
			}
			OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(tempPath), FILE_ENCODING );
			writer.write(XML_HEADER);
			writer.write(TAG_PLIST_START);
			writer.write("\n");
			if( null != array ){
				writer.write(TAG_ARRAY_START);
				writer.write("\n");
				for( int i=0; i<array.size(); i++ ){
					Object o = array.get(i);
					if( o instanceof java.util.Map ){
						@SuppressWarnings("unchecked")
						Map<Object,Object> map = (Map<Object,Object>)o;
						writeMap(writer, map);
					}
					else if( o instanceof String ){
						writer.write(TAG_STRING_START + o + TAG_STRING_END );
					}
					else if( o instanceof Integer ){
						writer.write(TAG_INTEGER_START + ((Integer)o).intValue() + TAG_INTEGER_END);
					}
					else if( o instanceof Boolean ){
						if( ((Boolean)o).equals(Boolean.valueOf(true)) ){
							writer.write(TAG_TRUE);
						}
						else{
							writer.write(TAG_FALSE);
						}
					}
					else{
						// Other element types are saved through toString and read back as Strings.
						writer.write(TAG_STRING_START + o.toString() + TAG_STRING_END );
					}
					writer.write("\n");
				}
				writer.write(TAG_ARRAY_END);
				writer.write("\n");
			}
			if( null != dict ){
				writeMap(writer, dict);
				writer.write("\n");
			}
			writer.write(TAG_PLIST_END);
			writer.write("\n");
			writer.close();
			
			File tmp = new File(tempPath);
			// The target changes only at this rename, so writing happens entirely in the temporary
			// file.
			rc = tmp.renameTo(m_path);
		} catch (IOException e) {
			Log.e("Palu","Failed to save file : " + m_path.getAbsolutePath());
			e.printStackTrace();
		}
		return rc;
	}
	/**
	 * Writes a key line and a value line per entry; a value that is not a String, Integer or
	 * Boolean leaves the key followed by an empty line. No newline follows the closing tag, so
	 * callers add one.
	 */
	private void writeMap( OutputStreamWriter writer, Map<Object,Object> dict ) throws IOException{
		writer.write(TAG_DICT_START);
		writer.write("\n");
		Iterator<Entry<Object, Object>> itr = dict.entrySet().iterator();
		while(itr.hasNext()){
			Entry<Object,Object> i = itr.next();
			writer.write(TAG_KEY_START + i.getKey() + TAG_KEY_END);
			writer.write("\n");
			Object value = i.getValue();
			if( value instanceof String ){
				writer.write(TAG_STRING_START + value + TAG_STRING_END);
			}
			else if( value instanceof Integer){
				writer.write(TAG_INTEGER_START + value + TAG_INTEGER_END );
			}
			else if( value.equals(Boolean.valueOf(true)) ){
				writer.write(TAG_TRUE);
			}
			else if( value.equals(Boolean.valueOf(false)) ){
				writer.write(TAG_FALSE);
			}
			writer.write("\n");
		}
		writer.write(TAG_DICT_END);		
	}
	/**
	 * Merges into the existing dict, so keys absent from map keep their old values.
	 */
	public void setDict(Map<Object,Object> map){
		if( null == dict ){
			dict = new ConcurrentHashMap<Object, Object>();
		}
		dict.putAll(map);
	}
	/**
	 * A missing key unboxes null and a non-Boolean fails the cast; both throw inside the try and
	 * leave defaultValue as returned.
	 */
	public boolean getBoolean(Object object, boolean defaultValue){
		if( null == dict ){
			return defaultValue;
		}
		Object value = dict.get(object);
		try{
			defaultValue = (Boolean)value;
		}catch(Exception ex ){
		}
		return defaultValue;
	}
	/**
	 * Creates the dict on first use and returns the previous value; being a ConcurrentHashMap, it
	 * throws on a null key or value.
	 */
	public Object put(Object object, Object object2) {
		if( null == dict ){
			dict = new ConcurrentHashMap<Object, Object>();
		}
		return dict.put(object, object2);
	}
	public void add(Object object){
		if(null == array){
			array = new ArrayList<Object>();
		}
		array.add(object);
	}
	public void clear(){
		if( null != array ){
			array.clear();
		}
		if( null != dict ){
			dict.clear();
		}
	}

	public Object get(int i) {
		if( null == array ){
			return null;
		}
		return array.get(i);
	}
	public Object get(String key) {
		if( null == dict ){
			return null;
		}
		return dict.get(key);
	}
	/**
	 * Checks dict keys first, then array elements by equals.
	 */
	public boolean contains(String imageID) {
		boolean rc=false;
		if( null != dict ){
			rc = dict.containsKey(imageID);
		}
		if( rc ){
			return rc;
		}
		if( null != array ){
			rc = array.contains(imageID);
		}
		return rc;
	}
	public Object remove(Object key) {
		if( null == dict ){
			return null;
		}
		if( dict.containsKey(key) ){
			return dict.remove(key);
		}
		return null;
	}
	/**
	 * Removes by position only when index is below the size; otherwise, or with no array, returns
	 * false.
	 */
	public boolean remove(int index) {
		if( null == array ){
			return false;
		}
		if( array.size() > index ){
			array.remove(index);
			return true;
		}
		return false;
	}
	public int indexOfArray( String object ){
		if( null != array ){
			return array.indexOf(object);
		}
		return -1;
	}
	/**
	 * Swaps the element at embedPos for object in the same position; an index at or past the end
	 * is ignored.
	 */
	public void replace(int embedPos, Object object) {
		int n = 0;
		if( array.size() <= embedPos ){
			return;
		}
		array.remove(embedPos);
		array.add(embedPos, object);
		for( n=0; n<array.size(); n++ ){
		}
	}
}
