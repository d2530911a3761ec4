/*
 * Shows the supported social networks as list rows, each with its icon, name and bind status, and
 * lets the user unbind one. The constructor loads the entries from ConfigFile, and ReshData fills
 * in each entry's bind flag from ConfigSet, so getView renders from memory. The list holds SNSItem
 * and SNSType objects, and every access tells them apart with instanceof. SetOpt switches rows
 * into an edit mode where bound rows show an unbind button instead of their status. A click on
 * that button runs ProgressTask, which unbinds through SNSModleMgr off the UI thread; on success
 * it clears the stored state, calls ReshData again and notifies the list.
 */
package com.nd.rj.common.microblogging;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.ConfigSet;
import com.nd.rj.common.microblogging.help.HttpTool;

import java.util.ArrayList;

public class SNSItemSetAdapter extends BaseAdapter {

    /**
     * Type codes, used both as ConfigSet keys and as the type argument passed to SNSModleMgr.
     */
    public static final class SNS {
        public static final int sina = 1;
        public static final int ten = 2;
    }

    /**
     * Holds SNSItem or SNSType entries. Every cast below treats any element that is not an SNSItem
     * as an SNSType.
     */
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private final LayoutInflater mInflater;
    /**
     * Zero shows status rows. Any other value is edit mode, set through SetOpt.
     */
    private int m_nOperationType = 0;
    private Context m_ctx = null;
    /**
     * Icon edge length in pixels, computed once from 35 dip in the constructor.
     */
    private int iSize = 0;
    private ConfigSet set;

    public SNSItemSetAdapter(Context ctx) {
        m_ctx = ctx;
        // Must be set before any getView call, since every row icon is sized from it.
        iSize = (int) dip2px(m_ctx, 35);
        set = new ConfigSet(m_ctx);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = ConfigFile.getInstance(ctx).GetSNSSupport();
        // Fills in the bind flags, or adds the two built-in entries when ConfigFile returned none.
        ReshData();
    }

    /**
     * Converts dip to pixels, rounding to the nearest pixel: at density 1.5, 35 dip gives
     * 35*1.5+0.5 = 53.0, which casts to 53.
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Reloads each entry's bind flag from ConfigSet. When the list is empty it adds the two
     * built-in entries instead, with their flags read from ConfigSet.
     */
    public void ReshData() {
        if (mItems.size() <= 0) {
            mItems.add(new SNSItem(SNSItemSetAdapter.SNS.sina, R.drawable.nd_sns_sina_logo, R.string.sns_sina_blog, set.getBindState(SNSItemSetAdapter.SNS.sina, false)));
            mItems.add(new SNSItem(SNSItemSetAdapter.SNS.ten, R.drawable.nd_sns_ten_logo, R.string.sns_ten_blog, set.getBindState(SNSItemSetAdapter.SNS.ten, false)));
        } else {
            for (int i = 0; i < mItems.size(); i++) {
                Object item = mItems.get(i);
                if(item instanceof SNSItem) {
                    SNSItem type = (SNSItem) item;
                    type.bIsSetInfo = set.getBindState(type.Type, false);
                }
                else
                {
                    SNSType type = (SNSType) item;
                    type.bIsSetInfo = set.getBindState(type.snstype, false);
                }

            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every widget state below (text, icon, visibility and listener) is
        // set on each call, not only when the row is inflated.
        final Object item = mItems.get(position);
        String sName = "";
        Drawable db = null;
        int iType = 0;
        boolean bFlag = false;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nd_sns_setlist_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ItemTextId);
        final TextView textSetInfo = (TextView) convertView.findViewById(R.id.list_item_near_text);
        Button btnOpt = (Button) convertView.findViewById(R.id.ItemImageOptId);
        // The row position is stored on the button so the click listener can find its entry; it is
        // read back by parsing the tag's text.
        btnOpt.setTag(position);
        btnOpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no active network the unbind is refused with a toast, and no task starts.
                if (HttpTool.getActiveNetWorkName(m_ctx) == null) {
                    Toast.makeText(m_ctx, R.string.sns_cannot_disassociate, Toast.LENGTH_LONG).show();
                } else {
                    int nPoist = Integer.valueOf(v.getTag().toString());
                    Object it = mItems.get(nPoist);

                    if (it instanceof SNSItem) {
                        SNSItem o = (SNSItem) it;
                        new ProgressTask().execute(o.Type);
                    } else {
                        SNSType type = (SNSType) it;
                        new ProgressTask().execute(type.snstype);
                    }

                }
            }
        });

        if (item instanceof SNSItem) {
            SNSItem o = (SNSItem) item;
            sName = " " + m_ctx.getString(o.nameRes);
            db = m_ctx.getResources().getDrawable(o.iconRes);
            bFlag = o.bIsSetInfo;
            iType = o.Type;
        } else {
            SNSType type = (SNSType) item;
            sName = " " + type.snsname;
            // The icon is loaded from a file path; when that returns null, the icon step below is
            // skipped.
            db = BitmapDrawable.createFromPath(type.logofile);
            bFlag = type.bIsSetInfo;
            iType = type.snstype;
        }

        textView.setTextColor(0xffffffff);
        textView.setText(sName);

        if (db != null) {
            // Scales the icon to an iSize square. This is needed because setCompoundDrawables
            // draws the drawable at its bounds as given.
            db.setBounds(0, 0, iSize, iSize);
            textView.setCompoundDrawables(db, null, null, null);
        }

        // A bound entry shows its stored nick with an "@" prefix, or the generic bound text when
        // no nick is saved.
        if (bFlag) {
            textSetInfo.setTextColor(0xff549b35);
            String sNick = set.getUserNick(iType);
            if (sNick != null && sNick.length() > 0) {
                textSetInfo.setText("@" + sNick);
            } else {
                textSetInfo.setText(R.string.sns_setInfoYes);
            }
        } else {
            textSetInfo.setTextColor(0xff96968e);
            textSetInfo.setText(R.string.sns_setInfoNO);
        }

        // In edit mode only bound rows swap their status text and image for the unbind button;
        // unbound rows look the same in both modes.
        if (m_nOperationType != 0 && bFlag) {
            convertView.findViewById(R.id.list_item_near_text).setVisibility(View.GONE);
            convertView.findViewById(R.id.ItemImage).setVisibility(View.GONE);
            btnOpt.setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.list_item_near_text).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ItemImage).setVisibility(View.VISIBLE);
            btnOpt.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void SetOpt(int nType) {
        m_nOperationType = nType;
    }

    /**
     * Returns true once any entry's cached bind flag is set. It reads the flags as of the last
     * ReshData call, not from ConfigSet.
     */
    public boolean hasAssociated() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Object item = mItems.get(i);
            if(item instanceof SNSItem) {
                SNSItem type = (SNSItem) item;
                if (type.bIsSetInfo) {
                    return true;
                }
            }
            else
            {
                SNSType type = (SNSType) item;
                if (type.bIsSetInfo) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs one unbind per execute: the progress dialog is shown on the UI thread, the network call
     * runs in the background, and the result is handled back on the UI thread.
     */
    private class ProgressTask extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog dialog = null;
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it, so the type is
         * known when the local state is cleared.
         */
        int m_nType = 0;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(m_ctx);
            dialog.setMessage(m_ctx.getString(R.string.sns_canceling));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Only the first parameter is used, since each click passes a single type code.
            m_nType = params[0];
            SNSModleMgr snsModleMgr = SNSModleMgr.GetInstance(m_ctx);
            int iret = snsModleMgr.unbind(m_nType);
            return iret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // A result of 0 means success. The local bind state, follow state and nick are then
            // cleared and the list is reloaded. Any other result is used as a string resource id
            // for the error toast, with a generic message when it is not one.
            if (result == 0) {
                set.saveBindState(m_nType, false);
                set.removeFollowState(m_nType);
                set.removeUserNick(m_nType);
                ReshData();
                SNSItemSetAdapter.this.notifyDataSetChanged();
            } else {
                String msg;
                try {
                    msg = m_ctx.getResources().getString(result);
                } catch (Resources.NotFoundException e) {
                    msg = m_ctx.getString(R.string.sns_cannot_disassociate);
                }
                Toast.makeText(m_ctx, msg, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
