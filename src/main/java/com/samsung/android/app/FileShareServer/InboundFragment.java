/*
 * Shows one inbound file transfer: a progress panel while the session runs, a result panel once it
 * ends, and a list of the received files that opens a file when tapped. onResume reads the inbound
 * id from the activity's intent and, when it changes, gets the InboundInfo from the database for
 * result actions or from the bound ServerService otherwise. If the service is not bound yet, it
 * binds it and does the lookup in onServiceConnected. The fragment then registers as the
 * InboundInfo listener, and each callback posts to a Handler that redraws the status or appends
 * the newest file. Views are looked up in onActivityCreated, which must run before any showStatus
 * call.
 */
package com.samsung.android.app.FileShareServer;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * InboundFragment class
 * show progress of receiving status
 */
public class InboundFragment extends Fragment implements InboundInfo.IInboundInfoListener,
        AdapterView.OnItemClickListener {

    private static final String TAGClass = "InboundFragment";

    /**
     * Current transfer being shown, either live from the service or rebuilt from the database; it
     * is replaced by updateProgress callbacks.
     */
    private InboundInfo mInboundInfo;

    private ListView mFileList;

    private InboundListAdaptor mCustomAdaptor;

    private DbAdapter mDbAdapter;

    private LinearLayout mProgressLayout;

    private LinearLayout mCompleteLayout;

    TextView mSenderName;

    TextView mFileName;

    TextView mDownloadCount;

    ProgressBar mDownloadProgress;

    TextView mTransferRate;

    TextView mTransferInfo;

    TextView mProgressTotalSize;

    TextView mCompleteTotalSize;

    TextView mCompleteStatus;

    /**
     * Cancel action added in onCreateOptionsMenu; showStatus shows it while the session runs and
     * hides it once the session ends.
     */
    private MenuItem mMenuItem;

    /**
     * Last activity intent handled by onResume, compared by identity so a new intent triggers a
     * fresh read of its action and id.
     */
    private Intent mIntent;

    /**
     * Id of the transfer on screen; it starts at 0, so an intent whose id is missing or 0 loads
     * nothing.
     */
    private int mInboundID;

    /**
     * Set by showStatus so a menu created after the session ended starts with the cancel item
     * hidden.
     */
    private boolean mbCompleted = false;

    private Context mThemeContext = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are found through the activity rather than the inflated root, so the fragment
        // layout must already be attached when this runs.
        super.onActivityCreated(savedInstanceState);
        // init db access instance
        mDbAdapter = new DbAdapter(getActivity());

        mProgressLayout = (LinearLayout) getActivity().findViewById(R.id.item_progress);
        mCompleteLayout = (LinearLayout) getActivity().findViewById(R.id.item_complete);

        mSenderName = (TextView) mProgressLayout.findViewById(R.id.senderName_textView1);
        mDownloadCount = (TextView) mProgressLayout.findViewById(R.id.count_textView);
        mFileName = (TextView) mProgressLayout.findViewById(R.id.fileName_textView);
        mDownloadProgress = (ProgressBar) mProgressLayout.findViewById(R.id.download_progressBar);
        mTransferRate = (TextView) mProgressLayout.findViewById(R.id.progressRate_textView);
        mProgressTotalSize = (TextView) mProgressLayout.findViewById(R.id.totalsize_textView);

        mCompleteStatus = (TextView) mCompleteLayout.findViewById(R.id.complete_textView);
        mTransferInfo = (TextView) mCompleteLayout.findViewById(R.id.transferInfo_textView);
        mCompleteTotalSize = (TextView) mCompleteLayout.findViewById(R.id.totalsize_textView);

        // show receiving file list.
        mFileList = (ListView) getActivity().findViewById(R.id.receiveFiles_listView);
        mFileList.setFocusable(true);
    }

    /**
     * The layout is not attached here: the framework adds the returned view to the container, and
     * the views are later found through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.inbound_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turning the menu on here means onCreateOptionsMenu runs after the fragment is resumed.
        setHasOptionsMenu(true);

        if (mIntent != getActivity().getIntent()) {
            mIntent = getActivity().getIntent();
            // This branch only logs; the lookup below depends on the inbound id, not on this
            // check.
            if (mServerService != null
                    && mIntent.getAction().contains(InboundInfo.RECEIVE_RESULT)) {
                DLog.d(TAGClass, "onResume",
                        "mServerService != null && mIntent.getAction().contains(InboundInfo.RECEIVE_RESULT");
            }
        }

        // get inbound info
        int inboundID = mIntent.getIntExtra("inboundId", 0);
        DLog.i(TAGClass, "onResume", "get["
                + inboundID + "], mInboundID["
                + mInboundID + "]");

        // Reloads only when the id changes. For example, returning with the same intent and id 7
        // keeps the current InboundInfo and listener.
        if (inboundID != mInboundID) {
            mInboundID = inboundID;

            if (mServerService != null) {
                // remove listener
                if (mInboundInfo != null) {
                    // The old InboundInfo must stop calling back into this fragment before it is
                    // replaced.
                    mInboundInfo.setListener(null);
                }
                DLog.i(TAGClass, "onResume", "get["
                        + inboundID + "], mInboundID["
                        + mIntent.getAction().toString() + "]");

                // Actions containing RECEIVE_RESULT rebuild the finished session from stored rows;
                // other actions ask the running service for the live object.
                if (mIntent.getAction().contains(InboundInfo.RECEIVE_RESULT)) {
                    DLog.d(TAGClass, "onResume", "========== InboundInfo.RECEIVE_RESULT =========");
                    mInboundInfo = getInboundInfo(mInboundID);
                } else {
                    DLog.d(TAGClass, "onResume", "========== InboundInfo.RECEIVE_RESULT else =========");
                    mInboundInfo = mServerService.getInboundInfo(mInboundID);
                }
                if (mInboundInfo == null) {
                    DLog.e(TAGClass, "onResume", "mInboundInfo is null!");
                    // Without transfer data there is nothing to show, so the hosting activity is
                    // closed.
                    getActivity().finish();
                } else {
                    mCustomAdaptor = new InboundListAdaptor(getActivity(), mInboundInfo);

                    mFileList.setAdapter(mCustomAdaptor);
                    mFileList.setOnItemClickListener(this);
                    mInboundInfo.setListener(this);

                    showStatus();
                }
            } else {
                // The lookup is deferred to onServiceConnected, which repeats the adapter,
                // listener and showStatus setup.
                bindServerService();
            }
        }
    }

    @Override
    public void onDestroy() {
        DLog.i(TAGClass, "onDestroy()", "");
        super.onDestroy();
        if (mInboundInfo != null) {
            // Stops callbacks from reaching a fragment whose views are gone, then releases the
            // service binding.
            mInboundInfo.setListener(null);
        }

        unbindServerService();
    }

    public void onBackPressed() {
        DLog.i(TAGClass, "onBackPressed()", "");
        if (mInboundInfo != null) {
            mInboundInfo.setListener(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In portrait, or on any tablet, the cancel item loses its icon and shows only its text.
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) || (Utils.isTablet())) {
            if (mMenuItem != null) {
                mMenuItem.setIcon(null);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mMenuItem = menu.add(R.string.cancel);
        mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // The item is hidden when the session already finished before the menu was built.
        mMenuItem.setVisible(!mbCompleted);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == mMenuItem) {
            try {
                // Cancels by the session id of the transfer on screen; nothing happens when the
                // service is not bound or no transfer is loaded.
                if (mServerService != null && mInboundInfo != null)
                    mServerService.cancelSession(mInboundInfo.getSessionID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws both panels from mInboundInfo. It runs on the main thread from onResume,
     * onServiceConnected and the Handler callbacks.
     */
    private void showStatus() {
        if (mInboundInfo != null) {
            int inboundStatus = mInboundInfo.getCurrentStatus();
            // Statuses of a running session show the progress panel, those of a finished one show
            // the result panel; any other value leaves both panels as they were.
            switch (inboundStatus) {
                case InboundInfo.STATUS_NONE:
                case InboundInfo.STATUS_PROGRESS:
                case InboundInfo.STATUS_TRANSPORTED: {
                    mbCompleted = false;
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);

                    // guard against a total size of zero (e.g. empty files or not yet known)
                    long totalSize = mInboundInfo.getTotalSize();
                    // Percentage of bytes received, computed in long before narrowing to int. For
                    // example, 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "25%".
                    int iDataRate = totalSize > 0
                            ? (int) ((mInboundInfo.getCurrentSize() * 100) / totalSize) : 0;
                    mDownloadProgress.setProgress(iDataRate);
                    mTransferRate.setText(String.format("%d", iDataRate) + "%");
                    mSenderName.setText(mInboundInfo.getSenderName());
                    // Shows the current file index over the file count, e.g. "2/5".
                    mDownloadCount.setText(String.format("%d/%d", mInboundInfo.getCurrentIndex(),
                            mInboundInfo.getTotalCount()));
                    mProgressTotalSize.setText("(" + getString(R.string.total) + " : " + getConvertSize(mInboundInfo.getTotalSize()) + ")");
                    mFileName.setText(getString(R.string.receiving_filename, mInboundInfo.getFileName()));

                    if (mMenuItem != null) {
                        // Shows the cancel action again, since an earlier state may have hidden
                        // it.
                        mMenuItem.setVisible(true);
                        mMenuItem.setEnabled(true);
                    }
                }
                    break;
                case InboundInfo.STATUS_FAILED:
                case InboundInfo.STATUS_CANCELED:
                case InboundInfo.STATUS_COMPLETED:
                case InboundInfo.STATUS_ERROR:
                {
                    mbCompleted = true;
                    mProgressLayout.setVisibility(View.GONE);
                    mCompleteLayout.setVisibility(View.VISIBLE);
                    // Failed and error report received and failed counts, cancelled reports received
                    // and cancelled counts, and the rest report only the received count.
                    if (inboundStatus == InboundInfo.STATUS_FAILED || inboundStatus == InboundInfo.STATUS_ERROR) {
                        mCompleteStatus.setText(getString(R.string.receiving_failed));
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()) + " / " + getString(R.string.pd_failed, mInboundInfo.getTotalFailedCount()));
                    } else if (inboundStatus == InboundInfo.STATUS_CANCELED) {
                        mCompleteStatus.setText(getString(R.string.files_received));
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()) + " / " + getString(R.string.pd_cancelled, mInboundInfo.getTotalFailedCount()));
                    } else {
                        // With more than one file the plural string is used, otherwise the
                        // singular; both include the sender name.
                        if (mInboundInfo.getTotalCount() > 1) {
                            mCompleteStatus.setText(getString(R.string.files_received_ps, mInboundInfo.getSenderName()));
                        } else {
                            mCompleteStatus.setText(getString(R.string.file_received_ps, mInboundInfo.getSenderName()));
                        }
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()));
                    }
                    // The status text only scrolls as a marquee while the view is selected.
                    mCompleteStatus.setSelected(true);//for Marquee
                    mCompleteTotalSize.setText("(" + getString(R.string.total) + " : " + getConvertSize(mInboundInfo.getTotalSize()) + ")");
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(false);
                    }
                }
                    break;
                default:
                    break;
            }
        } else {
            // With no transfer data the result panel is shown without filling in its texts.
            mProgressLayout.setVisibility(View.GONE);
            mCompleteLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Negative sizes are shown as "Wrong size"; zero and positive sizes go through the platform
     * formatter, which adds byte units for the user's locale.
     */
    private String getConvertSize(long size) {
        String retSize;
        if (size < 0) {
            retSize = "Wrong size";
        } else {
            retSize = Formatter.formatFileSize(getActivity(), size);
        }
        DLog.d(TAGClass, "getConvertSize", retSize);
        return retSize;
    }

    /**
     * get inbound info from database
     *
     * @param inboundId id to get inbound info
     * @return result InboundInfo
     */
    private InboundInfo getInboundInfo(int inboundId) {
        Cursor statusCursor, fileCursor;
        InboundInfo retInfo;
        retInfo = new InboundInfo(inboundId);

        try {
            mDbAdapter.open();
        } catch (Exception e) {
            DLog.e(TAGClass, "getInboundInfo", "exception " + e);
        }

        statusCursor = mDbAdapter.queryStatusInfo(inboundId);

        // An unknown id returns null, which makes the caller finish the activity.
        if (statusCursor.getCount() <= 0) {
            DLog.e(TAGClass, "getInboundInfo", "statusCursor has no result.");
            statusCursor.close();
            mDbAdapter.close();
            return null;
        }

        int idSenderName = statusCursor.getColumnIndex("sender_name");
        int idTotalSize = statusCursor.getColumnIndex("total_size");
        int idTotalCnt = statusCursor.getColumnIndex("total_count");
        int idFailCnt = statusCursor.getColumnIndex("fail_count");
        int idStatus = statusCursor.getColumnIndex("status");
        // Each status row overwrites the same fields, so the last row read wins.
        while (!statusCursor.isAfterLast()) {
            retInfo.setSenderName(statusCursor.getString(idSenderName));
            retInfo.setTotalSize(statusCursor.getLong(idTotalSize));
            retInfo.setTotalCount(statusCursor.getInt(idTotalCnt));
            retInfo.setTotalFailedCount(statusCursor.getInt(idFailCnt));
            // Success count is derived rather than stored. For example, a total count of 5 with 2
            // failures gives 3 received.
            retInfo.setTotalSuccessCount(retInfo.getTotalCount() - retInfo.getTotalFailedCount());
            retInfo.setCurrentStatus(statusCursor.getInt(idStatus));
            statusCursor.moveToNext();
        }
        statusCursor.close();

        fileCursor = mDbAdapter.queryReceivedFileInfo(inboundId);

        if (fileCursor.getCount() <= 0) {
            DLog.e(TAGClass, "getInboundInfo", "fileCursor has no result.");
            fileCursor.close();
            mDbAdapter.close();
        }

        int idFilePath = fileCursor.getColumnIndex("file_path");
        // Each file row adds one File built from its stored path, in cursor order. This order sets
        // the list positions used by onItemClick.
        while (!fileCursor.isAfterLast()) {
            File file = new File(fileCursor.getString(idFilePath));
            retInfo.addFile(file);
            fileCursor.moveToNext();
        }
        fileCursor.close();

        mDbAdapter.close();

        return retInfo;
    }

    /**
     * Set only by onServiceConnected and cleared on unbind or disconnect; a null value makes
     * onResume bind instead of querying.
     */
    private ServerService mServerService = null;
    /**
     * Records whether bindService succeeded, so unbindService is called only for a binding that
     * exists.
     */
    private boolean mIsBound = false;

    private void bindServerService() {
        DLog.i(TAGClass, "bindServerService()", "");
        // Does nothing when a service reference is already held. BIND_AUTO_CREATE starts
        // ServerService if it is not running.
        if (mServerService == null) {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ServerService.class);
            intent.setAction("com.samsung.android.app.FileShareServer.SERVICE_START");
            mIsBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

    }

    private void unbindServerService() {
        DLog.i(TAGClass, "unbindServerService()", "");
        if (mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
        // Cleared even when no binding existed, so later calls see no service.
        mServerService = null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            DLog.d(TAGClass, "onServiceConnected()", "");
            // get service object
            ServerService.ServerServiceBinder binder = (ServerService.ServerServiceBinder) iservice;
            mServerService = binder.getService();

            // remove listener
            if (mInboundInfo != null) {
                mInboundInfo.setListener(null);
            }
            // Prefers the live session from the service and falls back to the database when the
            // service no longer holds that id.
            mInboundInfo = mServerService.getInboundInfo(mInboundID);
            if (mInboundInfo == null) {
                DLog.d(TAGClass, "========== InboundInfo.RECEIVE_RESULT and Bitmap update complete! =========", "");
                mInboundInfo = getInboundInfo(mInboundID);
            } else {
                DLog.d(TAGClass, "========== InboundInfo.RECEIVE_PROGRESS else Bitmap is not ready =========", "");
            }

            // mIntent is already set here because binding starts only from onResume after the
            // intent was read; this check only logs.
            if (mIntent.getAction().contains(InboundInfo.RECEIVE_RESULT)) {
                DLog.d(TAGClass, "========== InboundInfo.RECEIVE_RESULT =========", "");
            }
            if (mInboundInfo == null) {
                DLog.e(TAGClass, "onServiceConnected", "mInboundInfo is null!");
                // Closes the activity when neither the service nor the database knows the id.
                getActivity().finish();
            } else {
                mCustomAdaptor = new InboundListAdaptor(getActivity(), mInboundInfo);

                mFileList.setAdapter(mCustomAdaptor);
                mFileList.setOnItemClickListener(InboundFragment.this);
                mInboundInfo.setListener(InboundFragment.this);

                showStatus();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            DLog.i(TAGClass, "onServiceDisconnected()", "");
            // Only the reference is dropped; mIsBound stays true, so onDestroy still unbinds.
            mServerService = null;
        }
    };

    @Override
    public void updateProgress(InboundInfo updateInfo) {
        // The reference is swapped immediately, but the redraw happens later on the Handler's
        // thread.
        mInboundInfo = updateInfo;
        // The new thread only posts mUpdateResults; the redraw itself runs on the thread that owns
        // mUiHandler.
        Thread mUiThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // show result on activity
                mUiHandler.post(mUpdateResults);
            }
        });
        mUiThread.start();
    }

    @Override
    public void updateFileList() {
        // Like updateProgress, this posts the list update to the Handler's thread rather than
        // touching views here.
        Thread mUiThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // show result on activity
                mUiHandler.post(mUpdateList);
            }
        });
        mUiThread.start();

    }

    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper,
     * the main thread when the framework builds the fragment.
     */
    final Handler mUiHandler = new Handler();

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            showStatus();
        }
    };

    final Runnable mUpdateList = new Runnable() {
        public void run() {
            // Takes the last entry of the file list. This assumes each updateFileList call follows
            // exactly one added file, so the adapter gains one row per callback.
            mCustomAdaptor.addItem(mInboundInfo.getFileList()
                    .get(mInboundInfo.getFileList().size() - 1));
            mCustomAdaptor.notifyDataSetChanged();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ArrayList<File> fileList = mInboundInfo.getFileList();
            File file = fileList.get(position);

            // A file removed since it was received shows a toast instead of an intent. The toast
            // uses the app theme through a wrapped context. Paths that exist but are not regular
            // files, such as directories, are ignored.
            if (!file.exists()) {
                mThemeContext = new ContextThemeWrapper(getActivity(),R.style.Theme_App);
                Toast.makeText(mThemeContext, R.string.this_file_does_not_exist,
                        Toast.LENGTH_SHORT).show();
            } else if (file.isFile()) {
                String mimeType = FileTypeManager.getMimeType(getActivity().getApplicationContext(), file.getAbsolutePath());
                DLog.d(TAGClass, "onItemClick", "mime type = " + mimeType);

                // Opens the file in another app; NEW_TASK lets it start in its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // JPEG files are sent as a MediaStore content URI when one can be found or
                // created. If that fails, and for every other type, a file URI is used.
                if (isContentUriMimeType(mimeType)) {
                    Uri uri = getImageContentUri(getActivity().getApplicationContext(), file);
                    if (uri != null) {
                        DLog.d(TAGClass, "onItemClick()", "send by content uri:" + uri);
                        intent.setData(uri);
                        // setDataAndType replaces the data set just before and adds the MIME type
                        // used to resolve the viewer.
                        intent.setDataAndType(uri, mimeType);
                    } else {
                        DLog.d(TAGClass, "onItemClick()", "content uri FAILED:");
                        intent.setData(Uri.parse(file.getPath()));
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                    }
                } else {
                    intent.setData(Uri.parse(file.getPath()));
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                }

                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // When no activity matches the intent directly, a chooser titled with the
                    // open-file string is shown.
                    getActivity().startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
                }
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "onItemClick()", "Exception on itemClick" + e);
        }
    }

    private boolean isContentUriMimeType(String mimeType) {
        // Literal-first equals returns false for a null MIME type instead of throwing.
        return "image/jpeg".equals(mimeType);
    }

    /**
     * Looks up the image's MediaStore row by its absolute path and builds a content URI from the
     * row id. If no row matches, it inserts one for the path when the file exists. It returns null
     * when the file is missing or an exception occurs.
     */
    private Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media._ID
        }, MediaStore.Images.Media.DATA + "=? ", new String[]{
                filePath
        }, null);
        Uri returnVal = null;
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                // The row id is appended to the external images base URI. For example, id 42 gives
                // ".../images/media/42".
                returnVal = Uri.withAppendedPath(baseUri, "" + id);
            } else {
                //If the file is not present on the disk, return null
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    returnVal = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "getImageContentUri", "Exception" + e);
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception in the lookup or
            // insert.
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnVal;
    }
}
