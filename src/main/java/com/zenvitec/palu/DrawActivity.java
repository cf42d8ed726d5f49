/*
 * Runs the editing screen for one day's drawing. The drawing surface is an HTML editor page loaded
 * from assets into a WebView, and the activity drives it by evaluating window.onTitanium calls
 * whose params objects are formatted from the stroke, erase, canvas and mode fields. Toolbar
 * handlers for palette, pens, marker, eraser, camera, album and stamps change those fields and
 * push new styles to the page. Each onResume with no picked URI replays the launching intent as
 * request code 1 through onActivityResult; that sets m_yearPath and m_dailyPrefix, which name
 * every per-day file, and loads the background photo. Saving writes the background JPEG and asks
 * the page for its data, then stores the stroke file and builds a square thumbnail from the
 * background plus a PixelCopy of the WebView. It finishes with RESULT_SAVE_OK only once that
 * thumbnail is written.
 */
package com.zenvitec.palu;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import com.zenvitec.palu.dialog.CameraDialogFragment;
import com.zenvitec.palu.dialog.ResetDialogFragment;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Android view references are declared near the top and the editor's style fields near the bottom;
 * the init methods format the style fields into JavaScript object literals for the page.
 */
@SuppressWarnings("deprecation")
public class DrawActivity extends CommonActivity
{
    /**
     * Result code set by saveThumbInfo when a thumbnail was written, sent with the imagepath and
     * valueId extras; it differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), which
     * mark the no-change exit.
     */
    public static final int RESULT_SAVE_OK    = 2;

    //default width & height: 20, default opacity: 0.6
    static final int MarkerWidth = 20;

    //default opacity: 1.0
    static final int StrokeThin = 4;
    /**
     * Stroke widths chosen in resetPens: StrokeThin for pen1 and StrokeThick for pen2, both at
     * opacity 1.0, and MarkerWidth for the marker at opacity 0.6.
     */
    static final int StrokeThick = 10;

    /**
     * Snapshot of the pen colour and opacity taken by saveColor when the eraser turns on and put
     * back by restoreColor; it pairs with _lastStrokeWidth, whose -1 start value tells
     * restoreColor that no snapshot exists yet.
     */
    String _lastStrokeColor;
    double _lastStrokeOpacity;

    /**
     * Bundle key under which bNeedRemakeThumbnail survives activity recreation.
     */
    private static final String KEY_NEED_REMAKE_THUMBNAIL = "needRemakeThumbnail";

    /**
     * Set once onCommandDone handles the page's reply to the done command.
     */
    boolean m_commandDone = false;
    /**
     * Created in initWebKitWebView; execJavaScript drops every call while this is null.
     */
    WebView m_webView = null;

    LinearLayout m_drawMain = null;
    LinearLayout m_editMenu = null;
    TextView m_day = null;
    TextView m_yearMonth = null;

    /**
     * Directory holding the day's files; each file is named m_dailyPrefix plus a suffix:
     * -background.jpg, -background.jpg.tmp, -stroke.data, -image.jpg or -valueId.txt.
     */
    File m_yearPath = null;
    String m_dailyPrefix = null;

    ImageView m_photoView = null;
    FrameLayout m_imageFrame = null;
    LayoutInflater m_inflater = null;

    /**
     * Orientation read once in onCreate; resetPens uses it to pick the highlight drawable for pen2
     * and the marker.
     */
    private int screen_orientation;
    int m_dispHeight = 0;
    int m_dispWidth = 0;
    /**
     * Set to the display width in setBackgroundPhoto, so the background is decoded toward a square
     * whose side is the display width.
     */
    int m_drawHeight = 0;
    int m_drawWidth = 0;

    private PListUtil m_settings;

    /**
     * The background currently shown; null means no background, which onClickSave takes as a
     * request to delete the stored background file.
     */
    PhotoData m_bgPhoto = null;
    /**
     * Lets setEraser return early when the requested mode is already active, so the colour
     * snapshot is not overwritten by eraser values.
     */
    boolean isEraserSelected = false;
    /**
     * Read from the launch intent; sent to the page as readonly YES or NO in initMode, and it
     * collapses the edit tools.
     */
    boolean m_readonly = false;
    private ColorPaletteView m_palette = null;
    private LinearLayout markerButton = null;
    private LinearLayout penButton1 = null;
    private LinearLayout penButton2 = null;
    private LinearLayout eraserButton = null;
    private LinearLayout cameraButton = null;

    private TextView resetButton = null;
    /**
     * selectedButton and selectedPen are the current colour and tool; the two last fields hold the
     * choice before the latest tool click, put back when the page reports penMode.
     */
    private Button selectedButton = null;
    private LinearLayout selectedPen = null;
    private Button lastSelectedButton = null;
    private LinearLayout lastSelectedPen = null;
    private LinearLayout m_edittools = null;

    protected File m_storage_path = null;
    private File m_settingsPath = null;

    /**
     * Read from settings.plist; when true, each photo taken with the camera is also inserted into
     * the MediaStore by registAndroidDB.
     */
    private boolean m_savePhotoAlbum = false;

    /**
     * Stamp picker overlay; while it is visible, the WebView's touch listener consumes touches
     * instead of drawing.
     */
    private StampCoverView sView = null;
    /**
     * One decode options object shared by every PhotoData and Thumb call in this activity.
     */
    final BitmapFactory.Options m_options = ViewUtil.defaultOptions();
    /**
     * Asset folders that _getStampPath searches in order for a stamp image.
     */
    private String[] m_stampFolders = null;
    /**
     * Sent to the page as iPad YES or NO; when false, _getStampPath prefixes stamp file names with
     * "P".
     */
    boolean _isiPad = true;
    protected AssetManager m_assetManager = null;
    /**
     * Set when a save deletes the stored background, so onCommandDone rebuilds the thumbnail even
     * if strokes and photos are unchanged.
     */
    private boolean bNeedRemakeThumbnail = false;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver m_receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Marks this activity as current in TaskUtil; onResume marks it again and the
        // close-dialogs receiver below clears it.
        TaskUtil.getInstance().setCurrentActivity(this);

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize gives the display size in pixels; the shorter side sizes the WebView and the
        // width sets the background decode target.
        disp.getSize(size);

        m_dispWidth = size.x;
        m_dispHeight = size.y;

        /**
         * content view 설정
         */
        setContentView(R.layout.activity_draw);
        // Read only here, so resetPens keeps this value for the life of the activity.
        screen_orientation = ViewUtil.getScreenOrientation(this);
        _isiPad = ViewUtil.isiPad(this);

        m_inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_assetManager = this.getResources().getAssets();

        m_drawMain = (LinearLayout)this.findViewById(R.id.draw_main);
        m_day = (TextView)this.findViewById(R.id.dayText);
        m_yearMonth = (TextView)this.findViewById(R.id.yearMonthText);

        m_imageFrame = (FrameLayout)this.findViewById(R.id.imageFrame);

        m_photoView = (ImageView)findViewById(R.id.photoview);

        m_editMenu = (LinearLayout)this.findViewById(R.id.editMenu);
        markerButton = (LinearLayout)this.findViewById(R.id.marker);
        penButton1 = (LinearLayout)this.findViewById(R.id.pen1);
        penButton2 = (LinearLayout)this.findViewById(R.id.pen2);
        eraserButton = (LinearLayout)this.findViewById(R.id.eraser);
        cameraButton = (LinearLayout)findViewById(R.id.camera);

        resetButton = (TextView)this.findViewById(R.id.button01);
        // Reset opens the reset menu dialog; save starts the asynchronous save that ends in
        // finish().
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickReset(v);
            }
        });

        TextView saveButton = (TextView)this.findViewById(R.id.button03);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickSave(v);
            }
        });

        sView = (StampCoverView)this.findViewById(R.id.stampView);
        // init runs before anything can show the picker, since the WebView touch listener checks
        // its visibility.
        sView.init();

        // The WebView is a square with the shorter side of the display
        m_edittools = (LinearLayout)this.findViewById(R.id.cell1);
        // Example: a 1080 by 2340 pixel display gives a 1080 by 1080 WebView.
        final int webViewSize =  Math.min(m_dispWidth, m_dispHeight);
        initWebKitWebView(webViewSize);

        /**
         * color 선택이 가능한 palette 설정
         */
        m_palette = (ColorPaletteView)findViewById(R.id.color_palette);
        m_palette.init();

        int id;
        List<Button> buttons = m_palette.getCurrentButtonList();
        // Restores the last chosen colour. A saved id with no matching button leaves
        // selectedButton null, which resetButtons later treats as unset and replaces with the
        // first button.
        id = m_palette.getSavedColorButton();
        if (id >= 0) {
            for (Button b : buttons) {
                if (b.getId() != id) continue;
                selectedButton = b;
                break;
            }
        } else {
            selectedButton = buttons.get(0);
        }

        id = m_palette.getSavedPenButton();
        // A negative saved id means no pen was stored, so the thin pen is used.
        selectedPen = (id >= 0) ? (LinearLayout)findViewById(id) : penButton1;

        // The canvas is a square of the device's smallest width; it is sent as areax/areay in init
        // and as width/height in setCanvasStyle.
        _canvasWidth = _canvasHeight = ViewUtil.getSmallestWidth(this);

        m_storage_path = FileUtil.findStoragePath(this);
        m_settingsPath = new File(m_storage_path, "settings.plist");
        m_settings = new PListUtil(m_settingsPath);
        // An empty settings file is seeded with savePhotoAlbum=false; if reading the value throws,
        // the false default stays.
        if (m_settings.size() > 0) {
            try {
                m_savePhotoAlbum = m_settings.getBoolean("savePhotoAlbum", false);
            } catch (Exception e) {
            }
        } else {
            m_settings.put("savePhotoAlbum", m_savePhotoAlbum);
        }

        // Loaded once here and used by _getStampPath each time a stamp path is built.
        m_stampFolders = ViewUtil.getStampFolderList(this);

        // Sets the stroke width and opacity from the restored pen so onPageFinished pushes them
        // with the rest of the styles.
        resetPens();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // From API 33 the overload that takes an export flag is used, marking the receiver as not
        // exported. Both branches build the same receiver, which clears TaskUtil's current
        // activity when the system closes its dialogs.
        if (Build.VERSION.SDK_INT >= 33) {
            m_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TaskUtil.getInstance().setCurrentActivity(null);
                }
            };
            registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TaskUtil.getInstance().setCurrentActivity(null);
                }
            };
            registerReceiver(m_receiver, filter);
        }
    }

    /**
     * Builds the editor WebView in code and appends it as the last child of m_imageFrame, so it
     * draws above earlier children; prepareWebView's transparent background lets them show
     * through.
     */
    private void initWebKitWebView(final int webViewSize) {
        m_webView = new WebView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(webViewSize,webViewSize);
        m_imageFrame.addView(m_webView, layoutParams);
        m_webView.setHorizontalScrollBarEnabled(false);
        m_webView.setVerticalScrollBarEnabled(false);
        prepareWebView(m_webView);
    }

    /**
     * Loads the editor page from the app's assets and enables the JavaScript and DOM storage it
     * runs with. The file-URL access flags let that file-based page read other files by URL. The
     * client set below runs the init sequence when loading ends and turns "@=@" URLs into
     * commands.
     */
    public void prepareWebView(final WebView view) {
        view.loadUrl("file:///android_asset/editor.html");
        view.setBackgroundColor(0x00000000);
        view.setDrawingCacheEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowUniversalAccessFromFileURLs(true);
        view.getSettings().setAllowFileAccessFromFileURLs(true);

        EditorWebViewClient webViewClient = new EditorWebViewClient();
	    view.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient();
        view.setWebChromeClient(webChromeClient);
        // In stamp-picking mode every touch is consumed so it never draws, and lifting a finger
        // slides the picker out; otherwise returning false leaves the touch to the WebView.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
        		if(isStampSelectMode())
        		{
    				int action = (event.getAction() & MotionEvent.ACTION_MASK);
	                if(action == MotionEvent.ACTION_UP)
                    {
                    	sView.slideOut(DrawActivity.this);
	                }
        			return true;
        		}
                return false;
            }
        });
    }

    /*
     * DrawActivity(Activity)가 종료될 때 호출하는 함수
     */
	
    @Override
    protected void onDestroy()
    {
        // Releases the background bitmap before the framework tears the views down; the receiver
        // is unregistered after super.onDestroy.
        clearImageResource();
        super.onDestroy();

        if (m_receiver != null) {
            unregisterReceiver(m_receiver);
        }
    }

    private static final String CAMERA_FOLDER                 = "Camera";
    private static final String CAPTURE_PREFIX                 = "IMG_";
    /**
     * Bundle keys used by onSaveInstanceState; the camera key stores m_jpgFile's absolute path as
     * a plain string.
     */
    private static final String KEY_CAMERA_IMAGE_URI        = "cameraImageUri";
    private static final String KEY_ALBUM_IMAGE_URI            = "albumImageUri";

    /**
     * m_jpgFile is the camera target set before the capture starts, m_albumFile is the file
     * resolved from an album pick, and captureTime is the time used to name the capture.
     */
    File m_jpgFile;
    File m_albumFile;
    Date captureTime = null;

    /**
     * The last picked album URI. While it is non-null, onResume skips the replay of the launch
     * intent and onClickSave writes a new background file.
     */
    Uri m_uri = null;
        
    /*
     * startActivityForResult()로 호출한 Activity가 종료시 리턴값 처리 함수
     * 
     * @param requestCode int startActivityForResult()의 첫번째 인자 값으로 전달된 값
     * @param resultCode int  호출한 Activity의 리턴값
     * @param data Intent 리턴값을 포함하는 Intent
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Runs for every result, including the launch-intent replay from onResume, so the camera
        // highlight never stays on.
        resetCameraButton();

        if(data == null) {
            // A camera capture given EXTRA_OUTPUT can return no Intent. On success the file stays
            // in m_jpgFile; clearing m_uri then lets the next onResume replay call setImages,
            // which shows that file.
            if(m_jpgFile != null) {
                // a cancelled capture wrote no photo: the day keeps its background
                if(resultCode != RESULT_OK) {
                    m_jpgFile = null;
                } else if(m_savePhotoAlbum) {
                    registAndroidDB(m_jpgFile.getAbsolutePath());
                }
                m_uri = null;
            }
            return;
        }

        // Request code 1 is the replay of the launching intent from onResume. It sets the day's
        // folder and prefix, labels, read-only mode and background, and repeats on each resume
        // while m_uri is null.
        if (requestCode == 1) {
            String fileName = data.getStringExtra("com.zenvitec.palu.dailyfilename");
            m_yearPath = new File(fileName);

            m_dailyPrefix = data.getStringExtra("com.zenvitec.palu.dailyprefix");

            String dayText = data.getStringExtra("com.zenvitec.palu.daytext");
            if(dayText != null) {
                m_day.setText(dayText);
            }

            String month = data.getStringExtra("com.zenvitec.palu.monthtext");
            String year = data.getStringExtra("com.zenvitec.palu.yeartext");
            if((month != null) && (year != null)) {
                // The label is the month text, one space, then the year text; it is set only when
                // both extras are present.
                String yearMonth = month + " " + year;
                m_yearMonth.setText(yearMonth);
            }
            m_readonly = data.getBooleanExtra("com.zenvitec.palu.readonly", false);
            if(m_readonly) {
                // Scales Y from 1 to 0 over 1000 ms while X stays 1, so the toolbar collapses
                // upward. fillAfter keeps it collapsed until the listener hides it and removes the
                // reset button.
                ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
                animation.setDuration(1000);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        m_edittools.setVisibility(View.INVISIBLE);
                        resetButton.setVisibility(View.GONE);
                    }
                });
                m_edittools.startAnimation(animation);
            }

            setImages();
        } else {
            if (resultCode == RESULT_OK) {
                m_albumFile = null;
                // Codes 3 and 4 are album picks (openAlbum sends 4) and code 2 is the camera. A
                // camera result leaves m_albumFile null, so it is shown by the next resume replay
                // rather than here.
                if(requestCode == 3 || requestCode == 4) {
                    m_uri = data.getData();
                    // Can return null while a storage permission request is pending;
                    // onRequestPermissionsResult code 5 then resolves m_uri again.
                    m_albumFile = getAlbumImageOfKitkat(m_uri);
                }else if(requestCode == 2) {
                    if(m_jpgFile != null) {
                        if(m_savePhotoAlbum) {
                            registAndroidDB(m_jpgFile.getAbsolutePath());
                        }
                        m_uri = null;
                    }
                }

                if (m_albumFile != null) {
                    setBackgroundPhoto(m_albumFile);
                }
            }
        }
    }

    /**
     * Builds a path on a secondary volume from its second media directory, keeping everything
     * before "Android" as the volume root. Example: /storage/X/Android/media/pkg with DCIM/a.jpg
     * gives /storage/X/DCIM/a.jpg. With one media directory it returns null.
     */
    private File getExternalImageOfLollipop(String relativePath){
        File f = null;
        File[] arrayFile = getExternalMediaDirs();
        if(arrayFile.length > 1){
            int len = arrayFile[1].getAbsolutePath().indexOf("Android");
            String sdCardPath = arrayFile[1].getAbsolutePath().substring(0,len);
            String absolutePathOfImage = (sdCardPath + relativePath);
            f= new File(absolutePathOfImage);
        }
        return f;
    }

    /**
     * Resolves a picked image URI to a File, trying in turn: a direct path, a MediaStore DATA
     * lookup, a copy made through the content resolver, or a file-scheme path. It returns null
     * when nothing applies, the document id is missing, or storage permission is still being
     * requested.
     */
    private File getAlbumImageOfKitkat(Uri uri){
        File f = null;
        String filePath;
        Cursor cursor = null;
        if(uri != null) {
            Context context = this;
            // Stored so a permission retry and onSaveInstanceState work on the same URI.
            m_uri = uri;
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    return f;
                }
                // Below API 33 write permission is checked with request code 5; if it is not held,
                // this returns null and the grant callback retries.
                if(Build.VERSION.SDK_INT < 33) {
                    String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!ViewUtil.checkPermission(this, permission, 5)) {
                        return f;
                    }
                }

                if (isExternalStorageDocument(uri)) {
                    // A document id such as "primary:DCIM/a.jpg" splits into a volume and a
                    // relative path; "primary" maps to the main external storage directory, giving
                    // <external>/DCIM/a.jpg.
                    String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        f = new File(Environment.getExternalStorageDirectory() + "/" + split[1]);
                    }else{
                        f = getExternalImageOfLollipop(split[1]);
                    }
                } else if (docId.contains(":")) {
                    // A media document id such as "image:42" yields the row id 42 for a MediaStore
                    // _ID query of the file path column.
                    String id = docId.split(":")[1];
                    String[] column = {MediaStore.Images.Media.DATA};
                    String sel = MediaStore.Images.Media._ID + "=?";
                    cursor = this.getContentResolver().
                            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{id}, null);
                } else if (isDownloadsDocument(uri)) {
                    // Download document ids are expected to be numeric; a non-numeric id leaves
                    // -1, so no query is made and the result is null.
                    long id = -1;
                    try {
                        id = Long.valueOf(docId);
                    } catch (Exception e){
                    }
                    if (id >= 0) {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                        String[] column = {MediaStore.Images.Media.DATA};
                        cursor = this.getContentResolver().query(contentUri, column, null, null, null);
                    }
                } else if(isGooglePhotosUri(uri)) {
                    // For the photos authority the last path segment is used as the file path.
                    String lastPathSegment = uri.getLastPathSegment();
                    if (lastPathSegment != null) {
                        f = new File(lastPathSegment);
                    }
                }else if(isGoogleDriveUri(uri)){
                    // Content from the drive storage authority is copied locally through the
                    // content resolver.
                    f = getFileWithContentResolver(uri);
                }else{
                    filePath = getRealPathFromURI_API11to18(this, uri);
                    if(filePath != null){
                        f = new File(filePath);
                    }
                }
            } else {
                // Both content-scheme branches copy the stream into the day's .tmp file; only
                // file-scheme URIs are used in place.
                if (isFileProviderUri(m_uri)) {
                    f = getFileWithContentResolver(m_uri);
                } else if (isContentProviderUri(m_uri)) {
                    f = getFileWithContentResolver(m_uri);
                } else if ("file".equalsIgnoreCase(m_uri.getScheme())) {
                    f = new File(m_uri.getPath());
                }
            }
            // A query result, when it has a first row, replaces any file chosen above with the
            // path in its single column.
            if (cursor != null && cursor.moveToFirst()) {
                f = new File(cursor.getString(0));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return f;
    }

    /**
     * Copies the URI's stream in 4 KB chunks into m_yearPath/<prefix>-background.jpg.tmp, creating
     * the folder if needed. That copy becomes the background source, and onClickSave re-encodes it
     * into -background.jpg.
     */
    private File getFileWithContentResolver(Uri uri) {
        File f = null;
        try {
            f = new File(m_yearPath, m_dailyPrefix + "-background.jpg.tmp");
            if(!m_yearPath.exists()) {
                m_yearPath.mkdirs();
            }

            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            final int BUFFER_SIZE = 4 * 1024;
            DataOutputStream out =
                    new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = dataInputStream.read(buffer))) {
                out.write(buffer, 0, n);
            }
            out.close();
            inputStream.close();
        }catch(Exception e){
            f = null;	// no partial or missing file becomes the background
        }
        return f;
    }

    /**
     * Returns an empty string when the cursor is null, lacks the path column or has no row,
     * whereas the API11to18 variant returns null in those cases.
     */
    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri){
        String filePath = "";
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

        if(cursor != null){
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if(column_index >= 0 && cursor.moveToFirst()) {
                filePath = cursor.getString(column_index);
            }
            cursor.close();
        }

        return filePath;
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri){
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        // Called directly, so the query runs on the calling thread.
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            // a provider without a file path column, or with no row, gives no path
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if(column_index >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Provider authority checks used to route a document URI in getAlbumImageOfKitkat.
     */
    public static boolean isExternalStorageDocument(Uri uri) {return "com.android.externalstorage.documents".equals(uri.getAuthority());}

    public static boolean isDownloadsDocument(Uri uri) {return "com.android.providers.downloads.documents".equals(uri.getAuthority());}

    public static boolean isGooglePhotosUri(Uri uri) { return "com.google.android.apps.photos.content".equals(uri.getAuthority());}
    
    public static boolean isGoogleDriveUri(Uri uri) {return "com.google.android.apps.docs.storage".equals(uri.getAuthority());}

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * True for a content-scheme URI whose authority ends with "fileprovider".
     */
    public static boolean isFileProviderUri(Uri uri) {
        return uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)
                && uri.getAuthority() != null
                && uri.getAuthority().endsWith("fileprovider");
    }

    /**
     * Any content-scheme URI matches, so in getAlbumImageOfKitkat this follows the file-provider
     * check as the catch-all copy case.
     */
    public static boolean isContentProviderUri(Uri uri) {
        return uri.getScheme().equals(ContentResolver.SCHEME_CONTENT);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 5 comes from the storage check in getAlbumImageOfKitkat; on grant the saved
            // m_uri is resolved again and shown as the background.
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_albumFile = getAlbumImageOfKitkat(m_uri);
                    if (m_albumFile != null) {
                        setBackgroundPhoto(m_albumFile);
                    }
                }
            }
            break;

            // Code 6 comes from startCamera; a denial only removes the camera highlight.
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _startCamera();
                } else {
                    resetCameraButton();
                }
                break;
        }
    }
    /**
     * Copies src to dst in 1 KB chunks; errors are swallowed and both streams are closed in the
     * finally block.
     */
    private void copy(File src, File dst) {
        InputStream in = null;
	    OutputStream out = null;
        try {
	        in = new FileInputStream(src);
	        out = new FileOutputStream(dst);
            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0) {
            	out.write(buf, 0, len);
            }
        } catch(Exception e) {
        } finally {
        	try {
	            in.close();
	            out.close();
        	} catch (Exception e) {}
        }
    }

    /**
     * Puts back the camera tool's normal frame and icon after startCamera highlighted them.
     */
    private void resetCameraButton()
    {
        cameraButton.setBackgroundResource(R.drawable.normal_rectangle);
        Button b = getButton(cameraButton);
        if (b != null) {
            b.setBackgroundResource(R.drawable.camera);
        }
    }

    public void callAndroid(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
	
    /**
     * A camera shot not yet saved takes priority over the day's stored background.
     */
    private void setImages()
    {
        File file;
        if (m_jpgFile != null) {
            file = m_jpgFile;
        } else {
            file = new File(m_yearPath, m_dailyPrefix + "-background.jpg");
        }

        setBackgroundPhoto(file);
    }

    /**
     * Replaces the shown background. If the file is missing, the view ends up cleared and
     * m_bgPhoto null, so a later save deletes the stored background. The decode targets a square
     * of the display width and the bitmap is turned by the EXIF rotation.
     */
    private void setBackgroundPhoto(File file) {
        clearImageResource();
        m_drawHeight = m_drawWidth = m_dispWidth;
        if (file.exists()) {
            if (m_bgPhoto != null) {
                m_photoView.setImageDrawable(null);
                m_bgPhoto.clearBitmap();
                m_bgPhoto = null;
            }
            m_bgPhoto = new PhotoData(file);
            try {
                m_bgPhoto.init(m_options);
                m_bgPhoto.decode(m_drawWidth, m_drawHeight, false, m_options);
                Bitmap bm = m_bgPhoto.createBitmap(true, false);
                int degree = getRotateDegree(file.getPath());
                if (degree > 0) {
                    bm = rotateImage(bm, degree);
                }
                m_photoView.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }

            m_photoView.invalidate();
        }
    }

    /**
     * Returns a rotated copy, or null on failure, and always recycles src, so callers must use
     * only the returned bitmap. Example: a 400×300 bitmap turned 90 degrees becomes 300×400.
     */
    public Bitmap rotateImage(Bitmap src, int degrees) {
        Bitmap result;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        } finally {
            src.recycle();
            src = null;
        }
        return result;
    }
    
    /**
     * Rewrites the file in place, rotated by its EXIF angle and downsampled, and returns that
     * angle; an angle of 0 leaves the file untouched.
     */
    public int _rotateImage(String filePath) {
        int degree = getRotateDegree(filePath);
        if (degree > 0) {
            Matrix matrix;
			Bitmap bitmap = null;
            Bitmap dest = null;
            OutputStream os = null;
        	try {
                matrix = new Matrix();
                matrix.postRotate(degree);
                
			    BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
		        int scale = 1;
		        // Example: a 4000-pixel-wide image gives scale 4000/480 + 2 = 10, which the
		        // decoder may round down to a power of two.
		        if (options.outWidth > 480) {
		        	scale = options.outWidth / 480 + 2;
		        }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(filePath, options);

                dest = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                
                os = new FileOutputStream(filePath);
                dest.compress(Bitmap.CompressFormat.JPEG, 100, os);
        	} catch (Exception e) {
        		e.printStackTrace();
    		} finally {
				if (os != null) {
				    try {
                        os.close();
                    } catch (IOException e) {}
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
		        if (dest != null) {
		            dest.recycle();
		        }
			}
        }
        return degree;
    }
    
    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees; flipped or undefined orientations
     * and unreadable files give 0.
     */
    private int getRotateDegree(String filePath) {
        int degree = 0;
        try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					degree = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
		}
        return degree;
    }
    
    /**
     * Saves the background photo and then the drawing.
     *
     * @param v View
     */
    public void onClickSave(View v)
    {
        // Save needs the day's folder: it is created if missing, and without a folder path nothing
        // is saved and the activity stays open.
        boolean ok;
        if (m_yearPath != null && m_yearPath.exists()) {
            ok = true;
        } else if (m_yearPath != null) {
            ok = m_yearPath.mkdirs();
        } else {
	        ok = false;
        }
        if (!ok) {
            return;
        }

        if (!m_yearPath.exists())
        {
            m_yearPath.mkdirs();
        }

        File backgroundPath = new File(m_yearPath, m_dailyPrefix + "-background.jpg");

        // A new camera shot or album pick with a loaded photo is decoded at display size, turned
        // upright and written as JPEG quality 80 over -background.jpg.
        if ((m_jpgFile != null || m_uri != null) && m_bgPhoto != null) {
            try {
                m_bgPhoto.init(m_options);
                m_bgPhoto.decode(m_dispWidth, m_dispHeight, false, m_options);
                Bitmap bm = m_bgPhoto.createBitmap(true, false);
                int degree = getRotateDegree(m_bgPhoto.getPath().getAbsolutePath());
                if (degree > 0) {
                    bm = rotateImage(bm, degree);
                }
                OutputStream os = new FileOutputStream(backgroundPath);
                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (backgroundPath.exists() && m_bgPhoto == null) {
            backgroundPath.delete();
            File thumbnailId = new File(m_yearPath, m_dailyPrefix + "-valueId.txt");
            thumbnailId.delete();
            bNeedRemakeThumbnail = true;
        }
        // commandDone only sends the request; stroke saving, the thumbnail and finish happen in
        // its callback.
        commandDone();
        m_uri = null;
    }

    public void addStamp(String name)
    {
        // Stores the name as LAST_STAMP in the default preferences; commit writes synchronously.
        commandAddStamp(name);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LAST_STAMP", name);
        editor.commit();
    }

    /**
     * Called from the done reply; hasChanged is true when the page returned stroke data. The
     * thumbnail is rebuilt when strokes changed, a camera or album file exists, or the remake flag
     * is set; otherwise the activity finishes with RESULT_CANCELED.
     */
    private void onCommandDone(boolean hasChanged)
    {
        m_commandDone = true;

        File thumbFile = new File(m_yearPath, m_dailyPrefix + "-image.jpg");

        if((hasChanged) || (m_jpgFile != null) || (m_albumFile != null) || bNeedRemakeThumbnail)
        {
            Bitmap bmp = Bitmap.createBitmap(Thumb.SQUARE_FRAME_SIZE, Thumb.SQUARE_FRAME_SIZE, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            if(m_bgPhoto != null) {
                try {
                    Bitmap bm = (new Thumb(m_bgPhoto)).createThumb(false, m_options);
                    int degree = getRotateDegree(m_bgPhoto.getPath().getAbsolutePath());
                    if (degree > 0) {
                        bm = rotateImage(bm, degree);
                    }
                    int w = bm.getWidth();
                    int h = bm.getHeight();
                    // Centres a background thumbnail smaller than the frame. Example: a thumb 40
                    // pixels narrower than the frame is drawn 20 pixels from the left; a side at
                    // least frame size starts at 0.
                    canvas.drawBitmap(bm, w < Thumb.SQUARE_FRAME_SIZE ? (Thumb.SQUARE_FRAME_SIZE - w) / 2.0f : 0,
                            h < Thumb.SQUARE_FRAME_SIZE ? (Thumb.SQUARE_FRAME_SIZE - h) / 2.0f : 0, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // With unchanged strokes and no thumbnail file yet, the background-only square is
            // saved directly; otherwise the WebView is captured and drawn over it before saving.
            if(!hasChanged && !thumbFile.exists()) {
                boolean saved = ViewUtil.saveToFile(bmp, m_yearPath, m_dailyPrefix + "-image.jpg", this, 1.0f);
                saveThumbInfo(thumbFile, saved);
            }
            else if(m_webView != null) {
                getScreenshot(m_webView, canvas, bmp, thumbFile);
            }
        } else {
            setResult(RESULT_CANCELED, new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Copies the window pixels under the WebView's on-screen rectangle into a bitmap. The callback
     * runs through a Handler on this thread, and only a successful copy leads to saving and
     * finishing, so a failed copy leaves the activity open.
     */
    private void getScreenshot(final WebView webView, final Canvas canvas, final Bitmap bmp, final File imagepath)
    {
        Bitmap drawBmp = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
                Bitmap.Config.ARGB_8888);
        int[] outLocation = new int[2];
        try {
            webView.getLocationInWindow(outLocation);
            PixelCopy.request(getWindow(), new Rect(outLocation[0], outLocation[1],
                            outLocation[0] + webView.getWidth(), outLocation[1] + webView.getHeight()),
                    drawBmp, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            if (copyResult == PixelCopy.SUCCESS) {
                                    if (drawBmp != null) {
                                        saveBitmap(drawBmp, canvas, bmp, imagepath);
                                    }
                            }
                        }
                    }, new Handler());
        } catch (Exception e) {
        }
    }

    /**
     * Scales the capture so its longer side matches the frame. Example: a 1080-pixel capture with
     * frame size S uses rate S/1080. It is drawn at the top-left over the background, so
     * transparent page areas keep the photo visible.
     */
    private void saveBitmap(Bitmap drawBmp, final Canvas canvas, final Bitmap bmp, final File imagepath)
    {
        float rate = ((float)Thumb.SQUARE_FRAME_SIZE / Math.max(drawBmp.getWidth(), drawBmp.getHeight()));
        Matrix matrix = new Matrix();
        matrix.setScale(rate, rate, 0, 0);
        Bitmap copyBmp = Bitmap.createBitmap(drawBmp, 0, 0, drawBmp.getWidth(), drawBmp.getHeight(), matrix ,true);
        canvas.drawBitmap(copyBmp,0,0,new Paint(Paint.FILTER_BITMAP_FLAG));
        boolean saved = ViewUtil.saveToFile(bmp, m_yearPath, m_dailyPrefix + "-image.jpg", DrawActivity.this, 1.0f);
        saveThumbInfo(imagepath, saved);
    }

    /**
     * Only a successful save finishes the activity. A new UUID is written to -valueId.txt and
     * returned with the image path, and BACK_FROM_DRAW is set to "1" in the default preferences.
     */
    private void saveThumbInfo(File imagepath, boolean saved )
    {
        if(saved)
        {
            Intent data = new Intent(this, MainActivity.class);
            data.putExtra("com.zenvitec.palu.imagepath", imagepath.getAbsolutePath());

            String valueId = UUID.randomUUID().toString();
            File thumbnailId = new File(m_yearPath, m_dailyPrefix + "-valueId.txt");
            FileUtil.writeToFile(thumbnailId, valueId);
            data.putExtra("com.zenvitec.palu.valueId", valueId);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("BACK_FROM_DRAW", "1");
            editor.commit();
            setResult(RESULT_SAVE_OK, data);
            finish();
        }
    }

    /**
     * Empty draw data deletes the stroke file so no old strokes reload; otherwise the whole string
     * is written as bytes.
     */
    private void saveStrokeData()
    {
        File f = new File(m_yearPath, m_dailyPrefix + "-stroke.data");
        if (_drawData == null || _drawData.length() <= 0)
        {
            if (f.exists())
            {
                f.delete();
            }
            return;
        }
        BufferedOutputStream output = null;
        try
        {
	    	output = new BufferedOutputStream(new FileOutputStream(f));
	    	output.write(_drawData.getBytes());
	    } catch (IOException e) {
        	e.printStackTrace();
		} finally {
        	if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
    }
    
    /**
     * Reads the stroke file as text with lines rejoined by "\n", dropping any trailing newline; a
     * missing or empty file, or a read error, gives null.
     */
    protected static String _readStrokeData(File yearPath, String dailyPrefix)
    {
        File f = new File(yearPath, dailyPrefix + "-stroke.data");
        if (!f.exists()) {
            return null;
        }

        String ret = null;
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(f));
            StringBuilder builder = new StringBuilder();
            while ((line=reader.readLine()) != null) {
                // the info header's lines keep their line breaks
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(line);
            }
            if (builder.length() > 0) {
                ret = builder.toString();
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Splits an optional header from the stroke text. Example: "I2\nu\nL\t2./a/..." gives URL u,
     * label L and draw data "2./a/...". Text without an "I" start, a tab or three header lines
     * keeps both header fields null and is used whole; null becomes "".
     */
    private void readStrokeData()
    {
        String data = _readStrokeData(m_yearPath, m_dailyPrefix);
        boolean ok = false;
        if (data != null && data.startsWith("I")) {
            String[] parts = data.split("\t");
            if (parts.length >= 2) {
                String[] info = parts[0].split("\n");
                if (info.length >= 3) {
                    ok = true; 
			    	_infoURL = info[1];
			    	_infoLabel = info[2];
			    	data = parts[1];
                }
            }
        }
        if (!ok) {
	    	_infoURL = _infoLabel = null;
        }
        _drawData = data;
    	if (_drawData == null) {
    		_drawData = "";
    	}
    }

    /**
     * Opens the reset menu dialog fragment; clearing the drawing goes through clearAllStrokes.
     */
    public void onClickReset(View v)
    {
        ResetDialogFragment.newInstance("resetMenu").showDialog(this);
    }

    /**
     * After confirmation both the current and the saved draw data are emptied and the page is told
     * to clear.
     */
    public void clearAllStrokes()
    {
        ViewUtil.showSelectDialog(this, R.string.reset_all_drawing, R.string.msg_reset_all_drawing, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    initDrawData();
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * After confirmation the page is asked to reload; the native draw data fields are left as they
     * are.
     */
    public void onClickCancel(View v)
    {
        ViewUtil.showSelectDialog(this, R.string.cancel_drawing, R.string.msg_cancel_drawing, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    commandReload();
                } else {
                    dialog.dismiss();
                } 
            }
        });
    }

    /**
     * Settles on a colour button (the saved one, or the first in the palette), sets every other
     * button to its normal image and the chosen one to its selected image. It stores the id as
     * PEN_COLOR and pushes the button's stroke colour to the page.
     */
    public void resetButtons()
    {
        List<Button> buttons = m_palette.getCurrentButtonList();
        int id;
        if (selectedButton == null) {
            id = m_palette.getSavedColorButton();
            if (id >= 0) {
                for (Button b : buttons) {
                    if (b.getId() != id) continue;
                    selectedButton = b;
                    break;
                }
            }
        }
        if (selectedButton == null) {
            selectedButton = buttons.get(0);
        }
        int selection = selectedButton.getId();
        for (Button button : buttons) {
            id = button.getId();
            ColorButton b = ColorPaletteView.m_buttonMap.get(id);
            if (id == selection) continue;
            button.setBackgroundResource(b._resId);
        }
        {
	    	ColorButton b = ColorPaletteView.m_buttonMap.get(selection);
	        selectedButton.setBackgroundResource(b._selectedResId);
		}
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PEN_COLOR", String.valueOf(selectedButton.getId()));
        editor.commit();
        _strokeColor = ColorPaletteView.m_buttonMap.get(selection)._strokeColor;
        initStrokeStyle();
    }

    /**
     * Sets the stroke colour directly from a palette entry without changing button images or
     * preferences.
     */
    public void setStrokeColor(ColorButton colorButton)
    {
        _strokeColor = colorButton._strokeColor;
        initStrokeStyle();
    }

    /**
     * The tool containers hold their icon Button as the first child; any other first child gives
     * null.
     */
    private Button getButton(LinearLayout parent) {
        if (parent.getChildCount() <= 0) {
            return null;
        }
        View v = parent.getChildAt(0);
        if (v instanceof Button) {
            return (Button)v;
        }
        return null;
    }

    /**
     * Accepts a tool container or its Button; the palette records the chosen id before
     * resetButtons redraws and applies it.
     */
    public void onClickSetColor(View v)
    {
        if (v == null) {
            return;
        } else if (v instanceof LinearLayout) {
            selectedButton = getButton((LinearLayout)v);
        } else if (v instanceof Button) {
            selectedButton = (Button)v;
        }
        m_palette.setSelectedColorButton(selectedButton.getId());
        resetButtons();
    }

    /**
     * Remembers the previous tool and colour so a penMode message from the page can switch back.
     * The eraser is never stored as PEN_MODE, so a relaunch always starts with a drawing tool.
     */
    public void onClickSetStrokeWidth(View v)
    {
        if (v == null) {
            return;
        }
        lastSelectedPen = selectedPen;
        lastSelectedButton = selectedButton;
        if (v instanceof LinearLayout) {
            selectedPen = (LinearLayout)v;
        } else if (v instanceof Button){
            selectedPen = (LinearLayout)v.getParent();
        }

        resetPens();
        if (selectedPen.getId() != eraserButton.getId()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PEN_MODE", String.valueOf(selectedPen.getId()));
            editor.commit();
        }
    }

    /**
     * Clears all four tool highlights, then applies the selected tool's width, opacity and
     * highlight. setEraser(false) runs first so the restored snapshot width is then replaced by
     * the pen's own width while the restored colour stays.
     */
    private void resetPens()
    {
        penButton1.setBackgroundResource(R.drawable.normal_rectangle);
        penButton2.setBackgroundResource(R.drawable.normal_rectangle);
        markerButton.setBackgroundResource(R.drawable.normal_rectangle);
        eraserButton.setBackgroundResource(R.drawable.normal_rectangle);
        Button b = getButton(penButton1);
        if (b != null) {
            b.setBackgroundResource(R.drawable.pen1);
        }
        b = getButton(penButton2);
        if (b != null) {
            b.setBackgroundResource(R.drawable.pen2);
        }
        b = getButton(markerButton);
        if (b != null) {
            b.setBackgroundResource(R.drawable.marker);
        }
        b = getButton(eraserButton);
        if (b != null) {
            b.setBackgroundResource(R.drawable.eraser);
        }
        if (selectedPen == null) {
            return;
        }
	    switch (selectedPen.getId()) {
	        case R.id.pen1:
	            setEraser(false);
	            _strokeWidth = StrokeThin;
	            _strokeOpacity = 1.0f;
	            selectedPen.setBackgroundResource(R.drawable.highlight_lefttop);
	            b = getButton(selectedPen);
	            if (b != null) {
	                b.setBackgroundResource(R.drawable.pen1_on);
	            }
	            break;
	        case R.id.pen2:
	            setEraser(false);
	            _strokeWidth = StrokeThick;
	            _strokeOpacity = 1.0f;
	            if (screen_orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                selectedPen.setBackgroundResource(R.drawable.highlight_righttop);
	            } else {
	                selectedPen.setBackgroundResource(R.drawable.highlight_middle);
	            }
	            b = getButton(selectedPen);
	            if (b != null) {
	                b.setBackgroundResource(R.drawable.pen2_on);
	            }
	            break;
	        case R.id.marker:
	            setEraser(false);
	            _strokeWidth = MarkerWidth;
	            _strokeOpacity = 0.6;
	            if (screen_orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                selectedPen.setBackgroundResource(R.drawable.highlight_middle);
	            } else {
	                selectedPen.setBackgroundResource(R.drawable.highlight_leftbottom);
	            }
	            b = getButton(selectedPen);
	            if (b != null) {
	                b.setBackgroundResource(R.drawable.marker_on);
	            }
	            break;
	        case R.id.eraser:
	            setEraser(true);
	            selectedPen.setBackgroundResource(R.drawable.highlight_middle);
	            b = getButton(selectedPen);
	            if (b != null) {
	                b.setBackgroundResource(R.drawable.eraser_on);
	            }
	            break;
	    }
        initStrokeStyle();
    }

    /**
     * Switching on snapshots the pen style and uses the erase border width, background colour and
     * opacity as stroke values; switching off restores the snapshot and the colour button. Only
     * the mode is sent here; resetPens sends the stroke style.
     */
    public synchronized void setEraser(boolean on)
    {
        if (isEraserSelected == on) {
            return;
        }

        isEraserSelected = on;
        if (isEraserSelected) {
            lastSelectedButton = selectedButton;
            _mode = "erase";
            saveColor();
            _strokeWidth = _eraseBorderWidth;
            _strokeColor = _eraseBackgroundColor;
            _strokeOpacity = _eraseOpacity;
        } else {
            _mode = "stroke";
            selectedButton = lastSelectedButton;
            restoreColor();
        }
        initMode();
    }

    public void saveColor()
    {
        // The snapshot taken when the eraser turns on; restoreColor puts these values back.
        _lastStrokeWidth = _strokeWidth;
        _lastStrokeColor = _strokeColor;
        _lastStrokeOpacity = _strokeOpacity;
    }

    public void restoreColor()
    {
        // _lastStrokeWidth starts at -1, so before the first snapshot nothing is restored.
        if (_lastStrokeWidth > 0) {
            _strokeWidth = _lastStrokeWidth;
	    	_strokeColor = _lastStrokeColor;
            _strokeOpacity = _lastStrokeOpacity;
        }
    }

    /**
     * Opens the camera menu dialog fragment.
     */
    public void gotoCameraMenu(View v)
    {
        CameraDialogFragment.newInstance("cameraMenu").showDialog(this);
    }

    /**
     * Slides the stamp picker in; its visibility then switches the WebView to stamp-picking mode.
     */
    public void showStampDialog(View v)
    {
    	sView.slideIn(this);
    }
    
    private boolean isStampSelectMode()
    {
    	return sView.getVisibility() == View.VISIBLE;
    }

    /**
     * Highlights the camera tool, then checks permissions with code 6. From API 33 only CAMERA is
     * requested; below it write storage permission is also needed. On grant,
     * onRequestPermissionsResult starts the camera.
     */
    public void startCamera(View v) {
        Button b = getButton(cameraButton);
        if (b != null) {
            cameraButton.setBackgroundResource(R.drawable.highlight_bottom);
            b.setBackgroundResource(R.drawable.camera_on);
        }

        if(Build.VERSION.SDK_INT >= 33) {
            String[] permission = new String[]{Manifest.permission.CAMERA};
            if(ViewUtil.checkPermission(this, permission, 6)) {
                _startCamera();
            }
        } else {
            String[] permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(ViewUtil.checkPermission(this, permission, 6))
		    {
                _startCamera();
            }
        }
    }

    /**
     * Sets m_jpgFile before launching, so onActivityResult can tell a capture happened. The camera
     * writes to <photo path>/Palu/IMG_<millis>.jpg through a FileProvider URI whose authority is
     * the package name plus ".provider"; request code 2 routes the result.
     */
    private void _startCamera()
    {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File directory = new File(FileUtil.findPhotoPath(this), "Palu");
        m_jpgFile = new File(directory, getUniqueFilename());
        if(!directory.exists())
            directory.mkdirs();
        Uri capturedImgUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", m_jpgFile);
        grantFileProviderPermission(intent, capturedImgUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImgUri);
        startActivityForResult(intent,2);
    }

    private void grantFileProviderPermission(Intent cameraIntent, Uri capturedImgUri) {
    }

    /**
     * Names the capture IMG_ followed by the current epoch milliseconds and records that time in
     * captureTime.
     */
    private String getUniqueFilename()
    {
        captureTime = Calendar.getInstance().getTime();
        return CAPTURE_PREFIX + captureTime.getTime() + ".jpg";
    }

    /**
     * Below API 30 the document picker is used, otherwise a MediaStore pick; both use request code
     * 4, which onActivityResult handles as an album result.
     */
    public void openAlbum(View v)
    {
        if (Build.VERSION.SDK_INT < 30) {
            Intent albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
            albumIntent.setType("image/*");
            startActivityForResult(albumIntent,4);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i,4);
        }
    }

    /**
     * Removes the background only in memory; the stored file is deleted at save time because
     * m_bgPhoto is then null.
     */
    public void removeBackgroundPhoto(View v)
    {
        clearImageResource();
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
    	if (m_webView != null) {
    		m_webView.pauseTimers();
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	if (m_webView != null) {
    		m_webView.resumeTimers();
    	}

        TaskUtil.getInstance().setCurrentActivity(this);

    	// After a camera return m_uri is null, so this replay shows the new shot. After an album
    	// pick m_uri is set, so the replay is skipped and the picked image stays.
    	if (m_uri ==  null) {
	        Intent intent = getIntent();
	        onActivityResult(1, RESULT_CANCELED, intent);
        }
    }

	/**
	 * Detaches the bitmap from the view before releasing it, then drops the reference so saving
	 * treats the background as removed.
	 */
	public void clearImageResource()
	{
		if(m_bgPhoto != null) {
			m_photoView.setImageDrawable(null);
			m_bgPhoto.clearBitmap();
			m_bgPhoto = null;
		}
	}

    /**
     * Keeps a pending camera file, a picked URI and the rebuild flag across recreation, so a
     * camera or album result still lands after the process was killed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(m_jpgFile != null) {
            outState.putString(KEY_CAMERA_IMAGE_URI, m_jpgFile.getAbsolutePath());
        }
        if(m_uri != null) {
            outState.putString(KEY_ALBUM_IMAGE_URI, m_uri.toString());
        }
        outState.putBoolean(KEY_NEED_REMAKE_THUMBNAIL, bNeedRemakeThumbnail);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Values are read with get() and cast; a missing key leaves the field as it was.
        Object obj = savedInstanceState.get(KEY_CAMERA_IMAGE_URI);
        if(obj != null) {
            String uriString = (String)obj;
            m_jpgFile = new File(uriString);
        }
        obj = savedInstanceState.get(KEY_ALBUM_IMAGE_URI);
        if(obj != null) {
            String uriString = (String)obj;
            m_uri = Uri.parse(uriString);
        }
        obj = savedInstanceState.get(KEY_NEED_REMAKE_THUMBNAIL);
        if(obj != null) {
            try {
                bNeedRemakeThumbnail = (Boolean)obj;
            } catch(Exception e) {
            }
        }
    }

    /**
     * Runs the editor set-up once the page has loaded and intercepts command URLs sent by the
     * page.
     */
    private class EditorWebViewClient extends WebViewClient
	{
        @Override
	public void onPageFinished(WebView view, String url)
        {
        	// init goes first because it carries the saved drawing and canvas area. The remaining
        	// calls send mode, editor, canvas, stroke and erase styles from the current fields,
        	// which resetPens may have set before loading ended.
        	initWebView();
			initMode();
        	initEditorStyle();
	    	initCanvasStyle();
	    	initStrokeStyle();
	    	initEraseStyle();
	    	commandDummyDraw();
	    	commandRepaint();
		}

		// Where you can create yours own protocol.
	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
	    	// URLs carrying "@=@" are page commands. Example: "x@=@penMode" gives parts[1]
	    	// "penMode", which restores the previous tool and colour and leaves erase mode. Any
	    	// URL with the separator is consumed; others load normally.
	    	String parts[] = url.split("@=@");
	        if (parts.length < 2) {
				return false;
	    	}
	    	
	    	// handle eraser button
	    	if (parts[1].equals("penMode")) {
	    		selectedPen = lastSelectedPen;
				selectedButton = lastSelectedButton;
				setEraser(false);
				resetPens();
	    	}
	    	return true;
        }
	}

    /**
     * Builds a JavaScript array of name and path objects for the stamps in the draw data. Example:
     * stamps a and b give [{name:'a',path:...},{name:'b',path:...}]; no stamps give [].
     */
    private String _getStampParam()
    {
        StringBuilder builder = new StringBuilder();
        String[] stamps = null;

        builder.append("[");
        stamps = getStampList(_drawData);
        if (stamps != null) {
        	for (String name : stamps) {
        		// The buffer holds only "[" until the first entry is added, so a length above 1
        		// means a comma is needed.
        		if (builder.length() > 1) {
        			builder.append(",");
        		}
    		  	builder.append(String.format(Locale.US, STAMP_PARAM_FMT, name, _getStampPath(name)));
        	}
        }
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Adds ".png" if missing, prefixes "P" off-tablet, and returns the first folder entry matching
     * case-insensitively. Example: "star" on a phone looks for "Pstar.png". With no match it
     * returns "unknown_icon.png".
     */
    private String _getStampPath(String name)
    {
    	if (!name.endsWith(".png")) {
    		name = name + ".png";
    	}
    	if (!_isiPad) {
    		name = "P" + name;
    	}
    	for (int j=0; j < m_stampFolders.length; j++) {
    		try {
    			String[] list = m_assetManager.list(m_stampFolders[j]);
    			for (String n : list) {
    				if (name.equalsIgnoreCase(n)) {
	    				return m_stampFolders[j] + File.separator + name;
    				}
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return "unknown_icon.png";
    }
    
    /**
     * Version 1 data ("1." or "I1") has no stamps. Version 2 data lists them between the first two
     * slashes after any header, so "2./a,b/..." gives ["a","b"]. Other prefixes give null.
     */
    private String[] getStampList(String data)
    {
    	String[] names = null;
    	
    	if (data == null) {
    		return null;
    	}
    	
        if (data.startsWith("1.") || data.startsWith("I1")) {
    		return names;
    	}
    	else if (data.startsWith("2.") || data.startsWith("I2")) {
    		int index;
    		String stamps;
    		
    		if (data.startsWith("I")) {
	    		index = data.indexOf("\t");
	    		data = data.substring(index + 1);
    		}
    		
    		index = data.indexOf("/") + 1;
    		stamps = data.substring(index, data.indexOf("/", index));
    		names = stamps.split(",");
	    	return names;
    	}
    	
        return null;
    }
    /*
     * call a callback method on UI thread when v is laid out. 
     * if 'v' is not laid out, handler's handleMessage() will be called with a certain interval. 
     */    
    public static void waitForLayout(final View v, final Runnable r) {
        // Checks first after LAYOUT_INIT (100 ms), then every LAYOUT_WAIT (10 ms) while all four
        // edges are 0. The Handler binds to the calling thread's looper, so the caller must be on
        // a looper thread, and r runs there.
        new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
	            if (v.getLeft() == 0 && v.getTop() == 0 &&
	            	v.getRight() == 0 && v.getBottom() ==0) {
	            	// if not laid out, repeat this handler
            		sendEmptyMessageDelayed(0, LAYOUT_WAIT);
            	} 
	            else {
                	r.run();
                }
            }
        }.sendEmptyMessageDelayed(0, LAYOUT_INIT);
    }
    public static final long LAYOUT_INIT = 100, LAYOUT_WAIT = 10;

	/**
	 * Inserts a JPEG row with the file's path so the photo appears in the device's media
	 * collection.
	 */
	private void registAndroidDB(String filePath) {

        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);

        // MediaStore(Android DB)에 등록 합니다.
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
	public boolean isSavePhotoAlbum() {
		return m_savePhotoAlbum;
	}

    /**
     * Fire-and-forget form; the page's return value is discarded.
     */
    protected void execJavaScript(String js) {
        execJavaScript(js, null);
    }

    protected void execJavaScript(String js, ValueCallback<String> callback)
    {
        // With no WebView the script is dropped and the callback is never called.
        if(m_webView != null) {
            execJSKitKat(m_webView, js, callback);
        }
    }

    protected static void execJSKitKat(final WebView view, String js, ValueCallback<String> callback)
    {
        // evaluateJavascript must run on the UI thread; the callback gets the result as a
        // JSON-encoded string.
        view.evaluateJavascript(js, callback);
    }

    /**
     * Name and path are placed inside single quotes in the generated JavaScript.
     */
    protected static final String STAMP_PARAM_FMT = "{name:'%s',path:'%s'}";

    /**
     * -1 marks that no pen snapshot exists yet; saveColor sets a real width.
     */
    int _lastStrokeWidth = -1;

    /**
     * Sent as mode in setMode: "stroke" for drawing, "erase" while the eraser is active.
     */
    String _mode = "stroke";
    String _editorBackgroundColor = "transparent";

    String _strokeType = "solid";
    int _strokeWidth = 4;
    String _strokeColor = "#00000";
    double _strokeOpacity = 1.0f;
    String _strokeLineCap = "round";
    String _strokeLineJoin = "round";
    /**
     * Inserted unquoted, so it must already be a valid JavaScript array literal.
     */
    String _strokeDashArray = "[20, 20]";

    String _eraseType = "paint";
    int _eraseWidth = 70;
    /**
     * Erase values sent in setEraseStyle; setEraser also copies the border width, background
     * colour and opacity into the stroke fields while erasing.
     */
    String _eraseBackgroundColor = "#00077f";
    String _eraseBorderStyle = "solid";
    int _eraseBorderWidth = 1;
    String _eraseBorderColor = "#00f";
    double _eraseOpacity = 0.3;
    int _eraseStrokeMargin = 6;

    int _canvasLeft = 0;
    int _canvasTop = 0;
    /**
     * Set to the smallest width in onCreate before the page loads.
     */
    int _canvasWidth = 0;
    int _canvasHeight = 0;
    double _canvasScale = 1.0f;
    double _canvasMaxScale = 1.0f;
    double _canvasMinScale = 1.0f;
    String _canvasColor = "#fff";
    String _canvasShadow = "none";
    double _canvasOpacity = 1.0f;
    String _canvasType = "canvas";

    /**
     * These three values are sent only once, in the init call.
     */
    double _distanceRatio = 0.1;
    double _divisionExponent = 1.0f;
    double _mirrorScale = 0.5f;

    /**
     * _drawData is the stroke text without its info header; _savedDrawData is its copy at load
     * time. The header's URL and label are kept so commandDone can add the header back on save.
     */
    String _drawData = "";
    String _savedDrawData = "";
    String _infoURL = null;
    String _infoLabel = null;

    /*
     * initWebView()
     * 
     * 저장된 stroke 데이터를 읽어서 editor 페이지를 초기화합니다.
     */
    
    public void initWebView()
    {				
        // Loads the saved strokes before building init, so the page starts with them.
        readStrokeData();
		_savedDrawData = _drawData;

        // Locale.US keeps decimal points as dots on every device locale, e.g. 0.1 becomes 0.100000
        // rather than 0,100000.
        String param = String.format(Locale.US, "{distanceRatio:%f, divisionExponent:%f, mirrorScale:%f, drawData:'%s', iPad:'%s', areax:%d, areay:%d, stampPath:%s}",
                _distanceRatio, _divisionExponent, _mirrorScale, _drawData, _isiPad ? "YES" : "NO", _canvasWidth, _canvasHeight, _getStampParam());
    	execJavaScript(evalJS("init", param));
	}
    
    /*
     * commandAddStamp()
     * 
     * @param name 			- stamp name
     */    
    public void commandAddStamp(String name)
    {
    	// Sends a single stamp object built with the same format and path lookup as the init stamp
    	// list.
    	execJavaScript(evalJS("addStamp", String.format(Locale.US, STAMP_PARAM_FMT, name, _getStampPath(name))));
    }
    
    /*
     * void initDrawData()
     */    
    public void initDrawData()
    {
    	// Empties both the current and the saved draw data, then tells the page to clear.
    	_savedDrawData = _drawData = "";
    	execJavaScript(evalJS("clear", null));
    }

    /*
     * void commandDummyDraw()
     */    
    public void commandDummyDraw()
    {
    	execJavaScript(evalJS("dummyDraw", null));
    }

    /*
     * commandReload
     * 
     * void commandReload()
     */     
    public void commandReload()
    {
    	execJavaScript(evalJS("reload", null));
    }
    
    /*
     * commandRepaint
     * 
     * void commandRepaint()
     */    
    public void commandRepaint()
    {
    	execJavaScript(evalJS("repaint", null));
    }
    
    /*
     * commandDecode
     * 
     * void commandDecode()
     */    
    public void commandDecode()
    {
    	execJavaScript(evalJS("decode", null));
    }

    /*
     * commandDone
     * 
     * void commandDone()
     */    
    public void commandDone()
    {
        // The page's string reply arrives JSON-quoted, so the surrounding quotes are stripped.
        // "##notmodified##" finishes without saving strokes; "##strokedata##" is followed by the
        // new stroke text. Any other reply leaves the activity open.
        execJavaScript(evalJS("done", null), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String data) {
                if ((data != null) && data.startsWith("\"") && data.endsWith("\"")) {
                    data = data.substring(1, data.length() - 1);
                }
                if (data.startsWith("##notmodified##")) {
                    onCommandDone(false);
                } else if (data.startsWith("##strokedata##")) {
                    // 14 is the length of "##strokedata##", so the substring is the stroke text
                    // alone.
                    String strokeData = data.substring(14), infoVersion = "I";
                    // When the loaded file had a header, the version becomes "I" plus the data's
                    // first character, or "I1" for empty data. Example: "2./a/..." with URL u and
                    // label L is stored as "I2\nu\nL\t2./a/...".
                    if (_infoURL != null && strokeData != null) {
                        String url = (_infoURL == null) ? "" : _infoURL,
                                label = (_infoLabel != null) ? _infoLabel : "";
                        if (strokeData.length() == 0) {
                            infoVersion += "1";
                        } else {
                            infoVersion += strokeData.substring(0, 1);
                        }
                        _drawData = String.format(Locale.US, "%s\n%s\n%s\t", infoVersion, url, label) + strokeData;
                    } else {
                        _drawData = strokeData;
                    }
                    saveStrokeData();
                    onCommandDone(true);
                }
            }
        });
    }
        
    /*
     * commandTouchCancel
     * 
     * void commandTouchCancel()
     */    
    private void commandTouchCancel()
    {
    	execJavaScript(evalJS("touchCancel", null));
    }
    
    /*
     * void initEraseStyle()
     */
    private void initEraseStyle()
    {
        // Formats the erase fields into the object sent as setEraseStyle.
        String param = String.format(Locale.US, "{type:'%s', width:%d, backgroundColor:'%s', borderStyle:'%s', borderWidth:%d, borderColor:'%s', opacity:%f, strokeMargin:%d}",
                    _eraseType, _eraseWidth, _eraseBackgroundColor, _eraseBorderStyle, _eraseBorderWidth, _eraseBorderColor,
                    _eraseOpacity, _eraseStrokeMargin);
        execJavaScript(evalJS("setEraseStyle", param));
    }

    /*
     * void initStrokeStyle()
     */    
    private void initStrokeStyle()
    {
        // Sends the current stroke fields; pen, colour and eraser changes call this to apply them
        // on the page.
        String param = String.format(Locale.US, "{type:'%s', width:%d, color:'%s', opacity:%f, lineCap:'%s', lineJoin:'%s', dashArray:%s}",
                _strokeType, _strokeWidth, _strokeColor, _strokeOpacity, _strokeLineCap,
                _strokeLineJoin, _strokeDashArray);
        execJavaScript(evalJS("setStrokeStyle", param));
    }

    /*
     * void initCanvasStyle()
     */    
    private void initCanvasStyle()
    {
        // Sends the canvas position, size, scales, colour, shadow and opacity fields.
        String param = String.format(Locale.US, "{left:%d, top:%d, width:%d, height:%d, scale:%f, maxScale:%f, minScale:%f, color:'%s', shadow:'%s', opacity:%f}",
                _canvasLeft, _canvasTop, _canvasWidth, _canvasHeight, _canvasScale, _canvasMaxScale,
                _canvasMinScale, _canvasColor, _canvasShadow, _canvasOpacity);
    	execJavaScript(evalJS("setCanvasStyle", param));
    }

    /*
     * void initEditorStyle()
     */    
    private void initEditorStyle()
    {
        // Sends the editor background colour, "transparent" by default so the photo shows through.
        String param = String.format(Locale.US, "{backgroundColor:'%s'}",
                _editorBackgroundColor);
    	execJavaScript(evalJS("setEditorStyle", param));
    }
    
    /*
     * initMode()
     */
    private void initMode()
    {
        // Sends the current mode and the read-only flag as YES or NO.
        String param = String.format(Locale.US, "{mode:'%s', readonly:'%s'}",
                _mode, m_readonly ? "YES" : "NO");
    	execJavaScript(evalJS("setMode", param));
    }

    /*
     * String evalJS(String type, String params)
     * 
     * @return String 
     */    
    private String evalJS(String type, String params)
    {
        // Wraps a command for the page. Example: evalJS("clear", null) gives
        // "javascript:window.onTitanium({type:'clear', params:null})", because %s formats null as
        // "null".
        return String.format(Locale.US, "javascript:window.onTitanium({type:'%s', params:%s})",
        						type, params);
    }

    /**
     * Same wrapper without the "javascript:" prefix.
     */
    private String evalJSKitkat(String type, String params)
    {
        return String.format(Locale.US, "window.onTitanium({type:'%s', params:%s})",
        						type, params);
    }

	@Override
	public void finish() {
        super.finish();
		// Removes the exit transition animation after the activity is marked finishing.
		overridePendingTransition(0,0);
	}
}
