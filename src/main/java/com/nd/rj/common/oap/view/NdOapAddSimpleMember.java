/*
 * Lets the user type members one by one into a list, then submit them. onAdd prepends each
 * name-and-contact pair to mAddedList, which AddedMemberAdapter shows in the ListView.
 * onActivityResult can prepend contacts returned under SELECT_CONTACT for request 1001. onFinish
 * absorbs any pending input and checks that no entry is empty. With LOCAL_CHOOSE it hands the list
 * to NdOapMisCallbackListener; otherwise ProgressSubmit sends it with the CUR_ORG organisation's
 * oap_id and opens the success screen.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.view.AddedMemberAdapter.OnDelItem;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class NdOapAddSimpleMember extends BaseOAPActivity implements OnClickListener {
    private ListView lvAddedMemeber;
    private AddedMemberAdapter mAdapter;
    private ArrayList<ContactInfo> mAddedList;
    private Button btnAdd;
    private EditText etName;
    private EditText etContact;
    private TextView tvSubmitAdd;
    private View llSubmitAdd;
    private TextView tvHint;
    private BindUser mCharacter;

    /**
     * Read from the LOCAL_CHOOSE extra, defaulting to false. When true, the list is returned
     * through the callback without any server call.
     */
    private boolean mLocalChoose = false;

    private View dataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nd_oap_add_simplemember);
        initView();
    }

    private void initView() {
        findViewById(R.id.tvBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText("手动添加");
        ((TextView) findViewById(R.id.tvDo)).setText(R.string.oap_finish);
        findViewById(R.id.tvDo).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvDo)).setVisibility(View.VISIBLE);

        mAddedList = new ArrayList<ContactInfo>();

        mAdapter = new AddedMemberAdapter(this, mAddedList);
        mAdapter.setOnDelItem(onDelItem);

        lvAddedMemeber = (ListView) findViewById(R.id.lvAddedMember);
        lvAddedMemeber.setAdapter(mAdapter);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(onAdd);
        etName = (EditText) findViewById(R.id.etName);
        etContact = (EditText) findViewById(R.id.etContact);

        tvSubmitAdd = (TextView) findViewById(R.id.tvSubmitAdd);
        tvSubmitAdd.setOnClickListener(onFinish);

        llSubmitAdd = findViewById(R.id.llSubmitAdd);
        tvHint = (TextView) findViewById(R.id.tvHint);
        dataLayout = findViewById(R.id.dataLayout);

        Intent intent = getIntent();
        // CUR_ORG supplies the organisation whose oap_id is sent; it is read only on the
        // server-submit path.
        mCharacter = (BindUser) intent.getSerializableExtra("CUR_ORG");
        mLocalChoose = intent.getBooleanExtra("LOCAL_CHOOSE", false);

        changeToNoData();
    }

    private void doBack() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvBack) {
            doBack();
        }

        if (id == R.id.tvDo) {
            // The top-bar finish button delegates to onFinish, so it behaves exactly like
            // tvSubmitAdd.
            onFinish.onClick(findViewById(R.id.tvDo));
        }
    }

    /**
     * The empty state hides both the list area and the submit bar and shows only the hint.
     */
    private void changeToNoData() {
        tvHint.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
        llSubmitAdd.setVisibility(View.GONE);
    }

    private void changeToData() {
        tvHint.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
    }

    private OnClickListener onImport = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts contact import with request code 1001, the code onActivityResult handles.
            Intent intent = new Intent(NdOapAddSimpleMember.this, NdOapImportContact.class);
            startActivityForResult(intent, 1001);
        }
    };
    private OnClickListener onAdd = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields must be non-empty after trimming, or only a toast is shown.
            if (TextUtils.isEmpty(etName.getText().toString().trim())
                    || TextUtils.isEmpty(etContact.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "所填内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                // The data layout is shown before the name check below, so the list area becomes
                // visible even if the entry is then dropped.
                changeToData();
                ContactInfo c = new ContactInfo();
                // Apostrophes are stripped, so "O'Neil" becomes "ONeil". A name made only of
                // apostrophes and spaces becomes blank and is silently skipped, leaving both
                // fields as typed.
                c.name = etName.getText().toString().replace("'", "");
                if (TextUtils.isEmpty(c.name.trim())) {
                } else {
                    c.contactMethod = etContact.getText().toString();
                    // New entries go to index 0, so the list shows the newest first.
                    mAddedList.add(0, c);
                    mAdapter.notifyDataSetChanged();
                    etName.setText("");
                    etContact.setText("");
                    etName.requestFocus();


                    // Focus was just moved to etName, so getCurrentFocus supplies that field's
                    // window token for hiding the keyboard.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    };
    private OnDelItem onDelItem = new OnDelItem() {
        @Override
        public void onDel(int position) {
            // The adapter removes the entry at that position. When its count drops to zero, the
            // screen returns to the empty state.
            mAdapter.removeItem(position);
            if (mAdapter.getCount() <= 0) {
                changeToNoData();
            }
        }
    };

    private OnClickListener onFinish = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 输入框中尚未添加的内容一并加入列表
            if (TextUtils.isEmpty(etName.getText().toString().trim())
                    || TextUtils.isEmpty(etContact.getText().toString().trim())) {
            } else {
                // Pending input is added as typed, without the apostrophe stripping onAdd applies.
                // This happens only when both trimmed fields are non-empty.
                changeToData();
                ContactInfo c = new ContactInfo();
                c.name = etName.getText().toString();
                c.contactMethod = etContact.getText().toString();
                mAddedList.add(0, c);
                mAdapter.notifyDataSetChanged();
                etName.setText("");
                etContact.setText("");
            }

            // Only emptiness is checked here, not the contact format. An empty list passes and
            // goes on to submission or the callback.
            for (ContactInfo info : mAddedList) {
                if (TextUtils.isEmpty(info.name) || TextUtils.isEmpty(info.contactMethod)) {
                    Toast.makeText(NdOapAddSimpleMember.this, "名字和信息不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (mLocalChoose) {
                NdOapMisCallbackListener.onAddMemberFinishProcess(mAddedList);
                finish();
            } else {
                new ProgressSubmit(NdOapAddSimpleMember.this, R.string.oap_submitting).execute();
            }

        }
    };

    private class ProgressSubmit extends ProgressTask {
        public ProgressSubmit(Context context, int resId) {
            super(context, resId);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Runs on the background thread and sends the whole list with the session id and the
            // CUR_ORG oap_id, passing the inherited mErrorMsg for error text.
            return NdOapManagePro.getIntance(NdOapAddSimpleMember.this).AddMember(mAddedList,
                    NdOapManagePlatform.getInstance().getUser().getSessionId(), mCharacter.oap_id, mErrorMsg);
        }

        @Override
        protected void doSuccess() {
            // After the toast, the success screen opens and this one finishes, so backing out of
            // the success screen does not return here.
            Toast.makeText(NdOapAddSimpleMember.this, R.string.oap_submit_success, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(NdOapAddSimpleMember.this, NdOapAddMemberSuccess.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK with at least one contact changes anything. The imported
                    // contacts are inserted ahead of existing entries in their returned order, and
                    // the list is shown.
                    ArrayList<ContactInfo> selectContact = (ArrayList<ContactInfo>) data.getSerializableExtra("SELECT_CONTACT");
                    if (selectContact.size() > 0) {
                        mAddedList.addAll(0, selectContact);
                        mAdapter.notifyDataSetChanged();
                        changeToData();
                    }
                }
                break;
        }
    }
}
