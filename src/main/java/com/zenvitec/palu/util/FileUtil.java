/*
 * Provides file helpers for the app. An instance wraps one path, loads its text on construction
 * when the file exists, lets callers replace that text in memory, and writes it back through a
 * temporary file that is then renamed over the original. Static helpers copy data between files
 * and content URIs, pick storage directories, and write, copy, move or delete files. Several
 * directory helpers work through public external storage, then app-specific external storage, then
 * internal storage until they reach a writable directory. Many helpers catch exceptions and signal
 * failure through null, false or a printed stack trace.
 */
package com.zenvitec.palu.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;

/**
 * ファイルを読み書きするためのUtility.
 *
 */
public class FileUtil {

    /**
     * Used as the name of the data directory under getFilesDir and as the base name of the .sav
     * files.
     */
    public static final String APP_DATADIR = "Calendars";
    private static final String PHOTO_DATADIR = "Pictures";

    /**
     * Charset name used both by read and by saveAtomically.
     */
    public static final String TEXT_ENCODING = "UTF8";

    /**
     * m_path is fixed at construction. m_contents stays null until read or setContents assigns it,
     * so for a file that did not exist at construction getContents returns null.
     */
    private File m_path;		// ファイルパスを保存
    private String m_contents;	// ファイル内の文字列を保存

    /**
     * The file is read only here, because read is private and is called nowhere else. Later
     * changes to the file on disk are not seen by this instance.
     */
    public FileUtil( File path ) {
        m_path = path;
        if( m_path.exists() ) {
            read();
        }
    }

    /**
     * Streams everything from the content URI into dest in 4096-byte chunks, replacing any
     * existing content of dest. Returns dest on success and null after any exception.
     */
    public static File copyFileFromUri( Activity activity, Uri uri, File dest ) {
        try {
            InputStream is = activity.getContentResolver().openInputStream( uri ) ;
            DataInputStream dis = new DataInputStream( is ) ;

            DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( dest ) ) ) ;
            int bstep = 0 ;
            byte bImage[] = new byte[ 4096 ] ;
            // read returns how many bytes it actually filled, and only that many are written. This
            // keeps a short final chunk from carrying stale bytes left over from the previous
            // pass.
            while( -1 != ( bstep = dis.read( bImage ) ) ) {
                dos.write( bImage, 0, bstep ) ;
            }
            // Closing the outer stream flushes the BufferedOutputStream. Without the close, the
            // last buffered bytes might never reach the file.
            dos.close() ;
            is.close() ;

            return dest ;
        } catch( Exception e ){
            e.printStackTrace();
        }

        return null ;	// the copy failed
    }

    /**
     * The reverse of copyFileFromUri: copies src into the content URI in 4096-byte chunks and
     * returns uri on success, or null after any exception.
     */
    public static Uri copyFileToUri( Activity activity, File src, Uri uri ) {
        try {
            InputStream is = new FileInputStream( src ) ;
            DataInputStream dis = new DataInputStream( is ) ;

            DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( activity.getContentResolver().openOutputStream( uri ) ) ) ;
            int bstep = 0 ;
            byte bImage[] = new byte[ 4096 ] ;
            while( -1 != ( bstep = dis.read( bImage ) ) ) {
                dos.write( bImage, 0, bstep ) ;
            }
            dos.close() ;
            is.close() ;

            return uri ;
        } catch( Exception e ){
            e.printStackTrace();
        }

        return null ;	// the copy failed
    }

    /**
     * ファイル読み込み済の文字列を取得。
     */
    public String getContents() {
        // Returns whatever read or setContents stored last, which may be null.
        return m_contents;
    }

    /**
     * 文字列を設定。ただしファイルに書き込むまではファイル内は更新されない。
     */
    public void setContents( String contents ) {
        m_contents = contents;
    }

    /**
     * ファイルが存在しているかどうかを調べる。
     */
    public boolean exists() {
        return m_path.exists();
    }

    /**
     * ファイル内の文字列を読み込み。
     */
    private void read() {
        BufferedReader reader;
        StringBuilder content = new StringBuilder();

        try {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( m_path ), TEXT_ENCODING ) );
            while( true ) {
                String oneline = reader.readLine();
                if( null == oneline ) {
                    break;
                }
                // A newline is inserted only between lines once content is non-empty, so a file
                // holding "a\nb\n" reads as "a\nb" and "\r\n" endings come back as "\n".
                if( 0 < content.length() ) {
                    content.append( "\n" );
                }
                content.append( oneline );
            }

            reader.close();
        }
        catch ( IOException e ) {
            // After an IOException the text gathered so far is still stored, so m_contents ends as
            // a partial file or "" but is never null after read.
            Log.e( "Palu", "[FileUtil] " + e.toString() );
        }

        m_contents = content.toString();
    }

    /**
     * ファイル内の文字列ファイルを保存。
     * まず.tmpファイルを保存し、その後.tmpファイルをリネームする。
     * @return true：成功、false：失敗
     */
    public boolean saveAtomically() {
        // Returns true only when both the write to path + ".tmp" and the rename succeed.
        boolean isOK = false;

        String tmppath = m_path.getAbsolutePath() + ".tmp";

        try {
            OutputStreamWriter writer;
            writer = new OutputStreamWriter( new FileOutputStream( tmppath ), TEXT_ENCODING );
            writer.write( m_contents );
            writer.close();
            File src = new File( tmppath );
            // renameTo returns false instead of throwing. In that case the .tmp file is left
            // behind and false is returned.
            isOK = src.renameTo( m_path );
        }
        catch ( IOException error ) {
            Log.e( "Palu", "Failed to save file : " + m_path.getAbsolutePath() );
            error.printStackTrace();
        }

        return isOK;
    }

    public static File findExStoragePath(final Context context) {
        // Android can return null here when external storage is not available.
        return context.getExternalFilesDir(null);
    }

    /**
     * Only builds the path; the directory is not created.
     */
    public static File findStoragePath(final Context context) {
        File parent = context.getFilesDir();
        File child = new File( parent, APP_DATADIR );
        return child;
    }

    public static File findStorageTmpPath(final Context context) {
        return context.getFilesDir();
    }

    /**
     * Example: an index of 0 or below gives "Calendars.sav", and index 2 gives "Calendars(2).sav".
     * Both files sit directly in getFilesDir.
     */
    public static File findStorageSavePath(final Context context, final int index) {
        File parent = context.getFilesDir();
        File child = null;

        if (index <= 0) {
            child = new File( parent, APP_DATADIR + ".sav" );
        }else{
            child = new File( parent, APP_DATADIR + "(" + index + ")" + ".sav" );
        }

        return child;
    }

    public static File getDownloadDir( Context context ) {
        return getDownloadDir( context, true );
    }

    /**
     * Each fallback stage runs only while dir is null or not writable. With isUseExternal the
     * order is the public Downloads directory, then the external root plus "/Download", then the
     * app's external Downloads directory, and finally getFilesDir plus "/Download". mkdir creates
     * a single level, and the last stage's result is returned without checking that it is
     * writable.
     */
    public static File getDownloadDir( Context context, boolean isUseExternal ) {
        File dir = null;
        if( isUseExternal == true ) {
            try {
                // If this returns null, dir.exists() throws. The Throwable catch absorbs that and
                // leaves dir null, so the next stage runs.
                dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
                if( !dir.exists() ) {
                    dir.mkdir();
                }
            } catch( Throwable t ) {
            }
            if( ( dir == null ) || !dir.canWrite() ) {
                String path = Environment.getExternalStorageDirectory() + "/Download";
                dir = new File( path );
                if( !dir.exists() ) {
                    dir.mkdir();
                }
            }
        }
        if( ( dir == null ) || !dir.canWrite() ) {
            try {
                // getExternalFilesDir can return null. The resulting exception is caught, dir
                // stays null, and the internal-storage stage takes over.
                dir = context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
                if( !dir.exists() ) {
                    dir.mkdir();
                }
            } catch( Throwable t ) {
            }
        }

        if( ( dir == null ) || !dir.canWrite() ) {
            //内部
            String path = context.getFilesDir().getAbsolutePath();
            // Checks for a trailing slash so the joined path never contains a double slash.
            if( path.endsWith( "/" ) ) {
                path += "Download";
            } else {
                path += "/Download";
            }
            dir = new File( path );
            if( !dir.exists() ) {
                dir.mkdir();
            }
        }
        return dir;
    }


    /**
     * Unlike getDownloadDir, this falls back only when the public DCIM lookup throws or returns
     * null, not when that directory is unwritable. It also does not create the public directory.
     */
    public static File getDCIMDir( Context context ) {
        File dir = null;
        try {
            dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
        } catch( Throwable t ) {
        }
        // 失敗？
        if( dir == null ) {
            String path = Environment.getExternalStorageDirectory() + "/DCIM";
            dir = new File( path );
            if( !dir.exists() ) {
                dir.mkdir();
            }
        }
        return dir;
    }

    /**
     * バックアップファイルを作成するディレクトリを取得する
     * @param context コンテキスト
     * @return バックアップファイルを作成するディレクトリのフルパス
     */
    public static File getBackupPath( Context context ) {

        // Same result as getDownloadDir(context), since both pass true.
        return getDownloadDir( context, true );
    }

    /**
     * バックアップファイルを作成するディレクトリを取得する（外部公開ディレクトリを使わない方）
     * @param context コンテキスト
     * @return バックアップファイルを作成するディレクトリのフルパス
     */
    public static File getBackupPathNew( Context context ) {

        // Passing false skips both public external locations, so the search starts at the app's
        // external Downloads directory.
        return getDownloadDir( context, false );
    }

    /**
     * メールtemporaryパスの取得
     */
    public static File getMailHtmlTmpPath(Context context) {
        // The name is fixed, so every call returns the same path inside the chosen download
        // directory. The file itself is not created here.
        File base = FileUtil.getDownloadDir(context);

        File fileName = new File(base.getAbsolutePath(), "invitation.html");

        return fileName;
    }

    /**
     * Photo保存場所を取得する
     * @param context コンテキスト
     * @return Photoを保存するディレクトリのフルパス
     */
    public static File findPhotoPath( Context context ) {

        //外部公開(public)
        File dir = null;
        // Follows the same four-stage search as getDownloadDir with isUseExternal true, but for
        // Pictures. Each stage runs only while dir is null or unwritable.
        try {
            dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
            if( !dir.exists() ) {
                dir.mkdir();
            }
        } catch( Throwable t ) {
        }
        if( ( dir == null ) || !dir.canWrite() ) {
            //外部公開ではない
            String path = Environment.getExternalStorageDirectory() + "/Pictures";
            dir = new File( path );
            if( !dir.exists() ) {
                dir.mkdir();
            }
        }

        //アプリ用固有領域
        if( ( dir == null ) || !dir.canWrite() ) {
            //外部
            try {
                dir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
                if( !dir.exists() ) {
                    dir.mkdir();
                }
            } catch( Throwable t ) {
            }
        }

        if( ( dir == null ) || !dir.canWrite() ) {
            //内部
            String path = context.getFilesDir().getAbsolutePath();
            if( path.endsWith( "/" ) ) {
                path += "Pictures";
            } else {
                path += "/Pictures";
            }
            dir = new File( path );
            if( !dir.exists() ) {
                dir.mkdir();
            }
        }

        return dir;
    }


    /**
     * ファイル出力
     *
     * @param filename 出力先ファイル
     * @param str 出力する文字列（改行ごとに1行ずつ出力）
     * @param enc 文字エンコーディング
     */
    public static void writeToFile(File filename, String str, String enc) {
        /*
         * 以下パターン
         * [0]親のディレクトリが存在しない / ファイルが存在しない
         *    ファイルを作成し出力。
         * [1]親のディレクトリが存在しない / ファイルが存在する
         *     *有りえない
         * [2]親のディレクトリが存在する / ファイルが存在しない
         *    ファイルを作成し出力
         * [3]親のディレクトリが存在する / ファイルが存在する
         *    既存のファイルを削除後に出力
         */

        File parent = filename.getParentFile();

        // mkdirs creates every missing level of the parent. If the parent already exists, an
        // existing file is deleted first.
        if (!parent.exists()) {
            /* パターン[0]の場合、親ファイルを作成した後にファイルを作成 */
            parent.mkdirs();
        } else {
            /*　パターン[3]の場合、ファイルを削除後に再作成する。　*/
            if (filename.exists()) {
                filename.delete();
            }
        }

        /* パターン[2]の場合はそのままファイル作成。 */
        String[] strw = str.split("\n");

        // try-with-resources
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(filename), enc)))) {
            for (String string : strw) {
                pw.println(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeToFile(String filename, String str, String enc) {
        writeToFile(new File(filename), str, enc);
    }

    /**
     * Writes the bytes of str in the platform default charset, unchanged and with no line
     * splitting, replacing any existing content. Unlike the overload above, it does not create
     * parent directories.
     */
    public static void writeToFile(File filename, String str) {
        BufferedOutputStream out = null;
        InputStream is = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filename));

            is = new ByteArrayInputStream(str.getBytes());
            while(true) {
                int c = is.read();
                if (c == -1) {
                    break;
                } else {
                    out.write(c);
                }
            }

			// Flushes before the close in finally, so a flush failure is caught and printed by the
			// catch block.
			out.flush();

        } catch (Exception e){
            e.printStackTrace();

        }  finally {
        	if(out != null) {
        		try {
					out.close();
				} catch (Exception e) { }
        	}
            
        }
    }

    /**
     * ファイル消去
     *
     * @param fileOrDirectory 消去するファイルまたはディレクトリ
     */
    public static void delete(File fileOrDirectory) {

        // Children are removed before their directory, because File.delete removes only empty
        // directories. Failed deletes are ignored.
        if( !fileOrDirectory.exists() ){
            return;
        }

        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        }else if (fileOrDirectory.isDirectory()) {
            File[] fileList = fileOrDirectory.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                delete(fileList[i]);
            }
            fileOrDirectory.delete();
        }
    }


    /**
     * ファイル移動
     * @param inputfile 移動元
     * @param outpath 移動先
     * @throws Exception
     */
    public static void moveFile(File inputfile, File outpath) throws Exception {
        /*
         * フォルダのとき
         */
        if (inputfile.isDirectory()) {
            // Directories go through FileUtils.moveDirectory and everything else through
            // FileUtils.moveFile. Their exceptions, including the one raised when the destination
            // already exists, propagate to the caller.
            FileUtils.moveDirectory(inputfile, outpath);
        }else{
            FileUtils.moveFile(inputfile, outpath);
        }
    }

    /**
     * 指定されたディレクトリ以下を再帰的に削除
     *
     * @param path 削除するパス
     */
    public static void deletePathRecursive( File path ) {

        // Removes children depth-first, then the path itself. forceDeleteOnExit then registers the
        // path for deletion when the JVM exits, in case anything is still there.
        if( path.isDirectory() ) {
            File[] children = path.listFiles();
            for( int i = 0; i < children.length; ++i ) {
                if( children[i].isDirectory() ) {
                    FileUtil.deletePathRecursive( children[i] );
                } else {
                    children[i].delete();
                }
            }
        }
        path.delete();
        try {
            FileUtils.forceDeleteOnExit( path );
        }
        catch ( Exception error ) {
            error.printStackTrace();
        }
    }


    /**
     * コピー
     * @param src コピー元
     * @param dest コピー先
     * @return コピー先が存在すればtrue
     */
    public static boolean copy(File src, File dest) {
        try {
            // Opening a FileOutputStream on the source path would truncate the file before it is
            // read, so identical paths return false.
            if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
                //同じパスにコピーすると元ファイルが消えるので抑止
                return false;
            }
            //コピー元ファイルのオープン
            FileInputStream fis = new FileInputStream(src);
            // コピー先のファイルのオープン
            FileOutputStream fos = new FileOutputStream(dest);
            FileChannel srcChannel = fis.getChannel();
            FileChannel dstChannel = fos.getChannel();
            // Copy file contents from source to destination
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            // Close the channels
            fis.close();
            fos.close();
            // Success is judged only by whether dest exists afterwards, not by how many bytes were
            // copied. Any IOException falls through to false.
            return dest.exists();

        } catch (IOException e) {
        }
        return false;
    }

}
