/*
 * Shows the comments of one note and lets the user add and delete them; the note id comes from the
 * launching Intent's "note_id" extra. Comments are read from the local store through MainPro on a
 * background AsyncTask and handed to refreshComments. refreshComments fills CommentsListAdapter,
 * clears the input box and puts the count in the title. Adding a comment goes through a login
 * check, is saved with MainPro.addComment and is then reloaded from the store. Deleting is offered
 * through a popup, and only on the user's own comments.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.adapter.CommentsListAdapter;
import com.nd.meetingrecord.lib.atomoperation.OperCommentCount;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CommentInfo;

import java.util.ArrayList;
import java.util.List;

public class CommentsListActivity extends BaseActivity {

    private CommentsListAdapter mAdapter;
    private ListView listView;
    private String note_id;
    private TextView tvTopTitleName;
    private EditText etComment;
    private Button btnAddComment;
    /**
     * Upper bound on the comment length, enforced in onTextChanged by cutting the text back to
     * this many characters.
     */
    private static int EDIT_MAX_LENGTH = 140;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btnTopBack) {
                finish();
            } else if (viewId == R.id.btnAddComment) {
                // addCommentInfo runs here only when checkLogin returns true. The handler passed
                // in is the one whose LOGIN_REFRESH case also calls addCommentInfo.
                if (Login.getInstance().checkLogin(ctx,handler))
                {
                    addCommentInfo();
                }
            }
        }
    };
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Once a login refresh is signalled, the note list is reloaded from the database
                // and the comment waiting in the input box is submitted.
                case Const.HANDLE_MSG_STATE.LOGIN_REFRESH:
                    DataController.getInstance().initNoteListByDB();
                    addCommentInfo();
                    break;
            }
        }
    };

    @Override
    protected void init() {
        // The order matters: setData uses listView (set in iniView), and the async load ends in
        // refreshComments, which needs etComment and tvTopTitleName (set in iniTopView).
        setContentView(R.layout.comments_list);
        iniTopView();
        iniView();
        setData();

        // Local comments are shown at once by setData; this task then pulls from the server and
        // repaints with the merged list. A guest (no user yet) has no session to ask the server with.
        if (DataController.getInstance().getUserInfo() != null)
            new LoadCommentsFromServer().execute();
    }

    private void iniTopView() {
        tvTopTitleName = (TextView) findViewById(R.id.tvTopTitleName);
        findViewById(R.id.btnTopBack).setOnClickListener(clickListener);
        findViewById(R.id.btnTopRight).setVisibility(View.GONE);
        etComment = (EditText)findViewById(R.id.etComment);
        setTextChangedListener();
        btnAddComment = (Button)findViewById(R.id.btnAddComment);
        btnAddComment.setOnClickListener(clickListener);
    }

    private void setData() {

        Intent intent = this.getIntent();
        // note_id is used by every load, add and server download below. If the extra is absent it
        // stays null and is passed on as is.
        note_id = intent.getStringExtra("note_id");

        mAdapter = new CommentsListAdapter(this);

        listView.setAdapter(mAdapter);

        // Loading is asynchronous, so the list and the title count appear only when
        // LoadCommentsFromDB finishes.
        loadComments();
    }

    /**
     * Called from both load tasks. Besides showing the list, it empties the input box and writes
     * the adapter's count into the title, so a finished server load also clears any text being
     * typed.
     */
    private void refreshComments(List<CommentInfo> commentsList){
        mAdapter.setData(commentsList);
        mAdapter.notifyDataSetChanged();
        etComment.setText("");
        tvTopTitleName.setText(String.format(getString(R.string.comments_view), mAdapter.getCount()));
    }

    private void iniView() {

        listView = (ListView)findViewById(R.id.lvCommentsList);

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listview = (ListView) parent;
                CommentInfo comment = (CommentInfo) listview.getItemAtPosition(position);
                // The popup is offered only when the comment's creator is the current user;
                // tapping anyone else's comment does nothing.
                if(comment.creator_id ==DataController.getInstance().getUid()) {
                    showPopup(view,true,position,comment);
                }
            }
        });
    }

    public void showPopup(View v,boolean can_delete,int position,CommentInfo info) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.popup_comments, null);

        final PopupWindow pw = new PopupWindow(contentView,
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        pw.setBackgroundDrawable(new ColorDrawable());
        pw.setOutsideTouchable(true);

        // A final copy of position, so the click listener below can use the index.
        final int location = position;

        TextView tvDelete = (TextView)contentView.findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter row is removed by index and the title count is rewritten, without
                // reloading from the store.
                MainPro.getInstance().deleteComment(info, new StringBuilder());
                mAdapter.removeItem(location);
                mAdapter.notifyDataSetChanged();
                tvTopTitleName.setText(String.format(getString(R.string.comments_view), mAdapter.getCount()));
                pw.dismiss();
            }
        });
        // The popup is anchored under the tapped row, shifted 20 pixels right and 8 pixels up.
        pw.showAsDropDown(v,20,-8);
    }

    private void addCommentInfo(){

        // The text is trimmed first, so input made only of spaces counts as empty and shows the
        // tip toast.
        String info = etComment.getText().toString().trim();
        if ( TextUtils.isEmpty(info) )
        {
            PubFunction.ShowToast(this,R.string.comment_add_tips);
        }
        else
        {
            CommentInfo comment = new CommentInfo();
            comment.creator_id = DataController.getInstance().getUid();
            comment.creator_name = DataController.getInstance().getUserInfo().getUserNickName();
            comment.note_id = note_id;
            comment.comment = info;
            comment.create_time = DateTimeFun.getDateTime( Const.DATETIME_FORMAT.YYYYMMDDhhmmss);

            StringBuilder receive = new StringBuilder();
            // A return of 0 means success, and the list is reloaded from the store so the new
            // comment shows. Any other value shows the message that addComment wrote into receive.
            int ireturn = MainPro.getInstance().addComment(comment,receive);
            if (ireturn == 0) {
                loadComments();
            }
            else
            {
                PubFunction.ShowToast(this,receive.toString());
            }

            // The keyboard is hidden whether the save worked or not.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
        }
    }

    private void loadComments() {
        new LoadCommentsFromDB().execute();
    }

    private class LoadCommentsFromDB extends AsyncTask<Void,Void,List<CommentInfo>> {

        @Override
        protected List<CommentInfo> doInBackground(Void... params) {
            // getCommentList fills this list in place. doInBackground runs off the UI thread, and
            // onPostExecute hands the result to the UI thread.
            List<CommentInfo> list= new ArrayList<CommentInfo>();
            MainPro.getInstance().getCommentList(note_id,list);
            return list;
        }

        @Override
        protected void onPostExecute(List<CommentInfo> cijList){
            refreshComments(cijList);
        }
    }

    private class LoadCommentsFromServer extends AsyncTask<Void,Void,List<CommentInfo>> {

        @Override
        protected List<CommentInfo> doInBackground(Void... params) {
            // Downloads this note's comments first, so the local read that follows includes them.
            MainPro.getInstance().downSingleNoteComment(ctx,note_id,new StringBuilder());
            List<CommentInfo> list= new ArrayList<CommentInfo>();
            MainPro.getInstance().getCommentList(note_id,list);

            // Counts the comments whose sync_state is 0 and stores that number for the note
            // through OperCommentCount. For example, 5 comments with 3 at state 0 store 3.
            int commentCounts = 0;
            for (CommentInfo temp : list){
                if(temp.sync_state==0)
                    commentCounts++;
            }
            OperCommentCount.getInstance().Insert(note_id,commentCounts);

            return list;
        }

        @Override
        protected void onPostExecute(List<CommentInfo> cijList){
            refreshComments(cijList);
        }
    }

    private void setTextChangedListener() {

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = etComment.getText();
                int len = editable.length();
                // Example: pasting so the text reaches 150 characters with the cursor at 150 cuts
                // it to 140 and moves the cursor to 140. The setText call fires this watcher
                // again, but 140 is not over the limit, so it stops there.
                if(len > EDIT_MAX_LENGTH)
                {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0,EDIT_MAX_LENGTH);
                    etComment.setText(newStr);
                    editable = etComment.getText();

                    //new长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if(selEndIndex > newLen)
                    {
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                    PubFunction.ShowToast(ctx,R.string.edit_content_limit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
