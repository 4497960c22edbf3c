/*
 * Feeds a list view with one row per received file, showing a thumbnail, the name, a status text
 * and a formatted size. The Context-and-InboundInfo constructor copies the transfer's file list
 * into its own list and creates a ThumbnailManager; files added after that reach the view only
 * through addItem. getView reuses recycled rows through a cached ViewHolder and resets the
 * optional overlays before deciding whether to show each one.
 */
package com.samsung.android.app.FileShareServer;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class InboundListAdaptor extends BaseAdapter {
    private static final String TAGClass = "InboundListAdaptor";

    /**
     * Caches the child views of one row so a recycled row skips the findViewById lookups; it is
     * stored as the row's tag.
     */
    static class ViewHolder {
        ImageView thumbnailView;
        ImageView videoPlayThumbnailView;
        ImageView imageBorderView;
        TextView fileName;
        TextView fileInfo;
        TextView fileSize;
    }

    private Context mContext;
    private ArrayList<File> mItemList;
    private LayoutInflater mInflator;
    private InboundInfo mInboundInfo;
    private ThumbnailManager mThumbnailer;

    /**
     * Sets only the inflater and an empty list; rows come from addItem.
     */
    public InboundListAdaptor(Context context) {

        mInflator = LayoutInflater.from(context);
        mItemList = new ArrayList<File>();
    }

    public InboundListAdaptor(Context context, InboundInfo inboundInfo) {
        mContext = context;
        mInflator = LayoutInflater.from(context);
        mInboundInfo = inboundInfo;
        mItemList = new ArrayList<File>();
        // Copies element by element, so later addFile calls on the InboundInfo do not change this
        // adaptor's rows.
        for (File file : mInboundInfo.getFileList()) {
            mItemList.add(file);
        }
        mThumbnailer = new ThumbnailManager(mContext);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void addItem(File item) {
        // Only adds to the list; nothing here calls notifyDataSetChanged, so the view is not told
        // about the new row.
        mItemList.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        File fileItem = mItemList.get(position);
        String filePath = fileItem.getAbsolutePath();
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // First use of a row: inflate without attaching to the parent, because the list view
            // attaches rows itself, then cache the children in a new holder.
            convertView = mInflator.inflate(R.layout.inbound_list_item_adaptor,
                    parent, false);

            if (convertView != null) {
                holder.thumbnailView = (ImageView) convertView
                        .findViewById(R.id.thumbNail_imageView);
                holder.videoPlayThumbnailView = (ImageView) convertView
                		.findViewById(R.id.videoThumbnail_imageView);
                holder.imageBorderView = (ImageView) convertView
                        .findViewById(R.id.border_imageView);
                holder.fileName = (TextView) convertView
                        .findViewById(R.id.fileName_textView);
                holder.fileInfo = (TextView) convertView
                        .findViewById(R.id.fileInfo_textView);
                holder.fileSize = (TextView) convertView
                        .findViewById(R.id.fileInfo_fileSize);
                convertView.setTag(holder);
            }
        } else {
            // Recycled row: reuse the holder that was set as its tag when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        if (convertView != null) {
            // Hide both overlays first, since a recycled row may still show them from the file it
            // displayed before.
            holder.imageBorderView.setVisibility(View.GONE);
            holder.videoPlayThumbnailView.setVisibility(View.GONE);
            mThumbnailer.getBitmap(filePath, holder.thumbnailView);
            // display border background
            if (!mThumbnailer.isBroken(filePath)) {
                holder.imageBorderView.setVisibility(View.VISIBLE);
            }
            //display play icon over thumbnail image if file is video type
            if (FileTypeManager.isVideoFileType(filePath,mContext)) {
            	holder.videoPlayThumbnailView.setVisibility(View.VISIBLE);
            }
            holder.fileName.setText(fileItem.getName());

            // Both branches show the size; File.length() returns 0 for a missing file, so a
            // missing file shows zero bytes next to the unknown-file text.
            if (!fileItem.exists()) {
                holder.fileInfo.setText(mContext
                        .getString(R.string.unknown_file));
                holder.fileSize.setText(getConvertSize(fileItem.length()));
            } else {
                holder.fileInfo.setText(mContext
                        .getString(R.string.tap_to_open));
                holder.fileSize.setText(getConvertSize(fileItem.length()));
            }
        }

        return convertView;
    }

    private String getConvertSize(long size) {
        String retSize;
        // Negative sizes get a fixed text instead of going to Formatter, which handles only the
        // byte count.
        if (size < 0) {
            retSize = "Wrong size";
        } else {
            retSize = Formatter.formatFileSize(mContext, size);
        }
        DLog.d(TAGClass, "getConvertSize", retSize);

        return retSize;
    }
}
