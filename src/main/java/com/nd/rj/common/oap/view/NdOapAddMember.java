/*
 * Collects new members as rows of name plus contact fields and hands the finished list back to the
 * calling screen. Each row is backed by one ContactInfo in mAddedList, which is stored as the tag
 * on that row's views. NameWatcher and MethodWatcher copy every edit into that object, and the
 * focus listeners flag bad input as the user leaves a field. onAdd inflates extra rows, and
 * onDelItem removes a row's entry and its view. onFinish checks every entry and returns the list
 * under SELECT_CONTACT with RESULT_OK.
 */
package com.nd.rj.common.oap.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.ContactInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdOapAddMember extends BaseOAPActivity implements OnClickListener {
    /**
     * Holds one ContactInfo per form row. The name field, contact field and delete button of a row
     * all carry the same object as their tag.
     */
    private ArrayList<ContactInfo> mAddedList;
    private TextView tvSubmitAdd;
    private TextView tvHint;

    private LinearLayout llAddedMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nd_oap_add_member);
        initView();
    }

    private void initView() {
        findViewById(R.id.tvBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.oap_add_member);
        ((TextView) findViewById(R.id.tvDo)).setText(R.string.oap_finish);
        findViewById(R.id.tvDo).setOnClickListener(onFinish);
        ((TextView) findViewById(R.id.tvDo)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvDo)).setVisibility(View.VISIBLE);

        // The first entry is bound to the fixed row found directly in the content view, so the
        // list starts with one blank entry rather than empty.
        mAddedList = new ArrayList<ContactInfo>();
        mAddedList.add(new ContactInfo());

        llAddedMember = (LinearLayout) findViewById(R.id.llAddedMember);

        EditText etContactvName = (EditText) findViewById(R.id.etName);
        etContactvName.setTag(mAddedList.get(0));
        etContactvName.setText(mAddedList.get(0).name);
        // The watchers keep the ContactInfo current on every keystroke, so onFinish can validate
        // the list without reading any views.
        etContactvName.addTextChangedListener(new NameWatcher(mAddedList.get(0)));
        etContactvName.setOnFocusChangeListener(nameFocusListener);

        EditText etContactMethod = (EditText) findViewById(R.id.etContact);
        etContactMethod.setText(mAddedList.get(0).contactMethod);
        etContactMethod.setTag(mAddedList.get(0));
        etContactMethod.addTextChangedListener(new MethodWatcher(mAddedList.get(0)));
        etContactMethod.setOnFocusChangeListener(methodFocusListener);

        ImageButton btnDel = (ImageButton) findViewById(R.id.btnDel);
        btnDel.setTag(mAddedList.get(0));
        btnDel.setOnClickListener(onDelItem);

        findViewById(R.id.tvAddMore).setOnClickListener(onAdd);

        tvSubmitAdd = (TextView) findViewById(R.id.tvSubmitAdd);
        tvSubmitAdd.setOnClickListener(onFinish);

        tvHint = (TextView) findViewById(R.id.tvHint);

        // The hint starts visible because only the initial row exists. It is hidden once a second
        // row is added and shown again when deletes bring the count back to one.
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
    }

    private void changeToNoData() {
        tvHint.setVisibility(View.VISIBLE);
    }

    private void changeToData() {
        tvHint.setVisibility(View.GONE);
    }

    private OnClickListener onAdd = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // position is the index the new entry will take. With only the initial entry, size is
            // 1, so the ContactInfo goes to index 1 and its inflated row is inserted into
            // llAddedMember at child index 1.
            int position = mAddedList.size();
            mAddedList.add(new ContactInfo());

            View item = getLayoutInflater().inflate(R.layout.nd_oap_added_member_item_v2, null);
            EditText etContactvName = (EditText) item.findViewById(R.id.etName);
            etContactvName.setTag(mAddedList.get(position));
            etContactvName.addTextChangedListener(new NameWatcher(mAddedList.get(position)));
            etContactvName.setOnFocusChangeListener(nameFocusListener);

            EditText etContactMethod = (EditText) item.findViewById(R.id.etContact);
            etContactMethod.setTag(mAddedList.get(position));
            etContactMethod.addTextChangedListener(new MethodWatcher(mAddedList.get(position)));
            etContactMethod.setOnFocusChangeListener(methodFocusListener);

            ImageButton btnDel = (ImageButton) item.findViewById(R.id.btnDel);
            btnDel.setTag(mAddedList.get(position));
            btnDel.setOnClickListener(onDelItem);

            llAddedMember.addView(item, position);
            if (mAddedList.size() > 1) {
                changeToData();
            }
        }
    };
    private OnClickListener onDelItem = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row's ContactInfo. It is removed from the list, then the matching row
            // is found by comparing each child's contact-field tag with equals, and only the first
            // match is removed.
            ContactInfo c = (ContactInfo) v.getTag();
            mAddedList.remove(c);
            // 找到联系方式输入框绑定了该联系人的那一行并移除
            int count = llAddedMember.getChildCount();
            for (int i = 0; i < count; i++) {
                if (llAddedMember.getChildAt(i).findViewById(R.id.etContact).getTag().equals(c)) {
                    llAddedMember.removeViewAt(i);
                    break;
                }
            }

            // The hint returns when at most one entry remains.
            if (mAddedList.size() <= 1) {
                changeToNoData();
            }
        }
    };

    private OnClickListener onFinish = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at the first entry whose name or contact is empty, or whose contact is neither
            // a mobile number nor an e-mail. A toast is shown and the screen stays open.
            for (ContactInfo info : mAddedList) {
                if (TextUtils.isEmpty(info.name) || TextUtils.isEmpty(info.contactMethod)) {
                    Toast.makeText(getApplicationContext(), "名字和信息不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (isMobileNO(info.contactMethod) || isEmail(info.contactMethod)) {

                    } else {
                        Toast.makeText(getApplicationContext(), "请输入正确的E-MAIL或电话号码！", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }
            }
            // The list is empty only after every row, including the initial one, has been deleted,
            // and then the screen closes as cancelled. Otherwise the whole list goes back on the
            // launching intent.
            if (mAddedList.isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                Intent intent = getIntent();
                intent.putExtra("SELECT_CONTACT", mAddedList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Only afterTextChanged acts: it copies the full current text into the bound entry's name, so
     * the entry always mirrors the field.
     */
    private class NameWatcher implements TextWatcher {
        private ContactInfo c;

        public NameWatcher(ContactInfo c) {
            this.c = c;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            c.name = s.toString();
        }
    }

    /**
     * Same pattern as NameWatcher, writing into contactMethod instead.
     */
    private class MethodWatcher implements TextWatcher {
        private ContactInfo c;

        public MethodWatcher(ContactInfo c) {
            this.c = c;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            c.contactMethod = s.toString();
        }
    }

    /**
     * On losing focus, an empty name shows a toast and turns the text red. Regaining focus
     * restores black, so the mark lasts only until the user returns to the field.
     */
    private OnFocusChangeListener nameFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText view = (EditText) v;
            if (!hasFocus) {
                if (TextUtils.isEmpty(view.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "名字和联系方式不能为空", Toast.LENGTH_SHORT).show();
                    view.setTextColor(Color.RED);
                }
            } else {
                view.setTextColor(Color.BLACK);
            }
        }
    };

    // 验证手机号：第一位为1，第二位为3、4、5、7、8、9，共11位数字
    public boolean isMobileNO(String mobiles) {
        // matches() requires the whole string to fit: a 1, then one of 3, 4, 5, 7, 8 or 9, then
        // exactly nine digits, 11 characters in all. An 11-digit string starting 13 passes; one
        // starting 12, or one with only 10 digits, fails.
        Pattern pattern = Pattern.compile("1[345789]\\d{9}$");
        Matcher matcher = pattern.matcher(mobiles);
        return matcher.matches();
    }

    // 验证邮箱
    public boolean isEmail(String email) {
        String str = "[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Runs the same mobile-or-email check as onFinish whenever the contact field loses focus, and
     * marks a bad value red. An empty field fails both patterns, so it is flagged too.
     */
    private OnFocusChangeListener methodFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText view = (EditText) v;
            if (!hasFocus) {
                String text = view.getText().toString();
                if (isMobileNO(text) || isEmail(text)) {

                } else {
                    Toast.makeText(getApplicationContext(), "请输入正确的E-MAIL或电话号码！", Toast.LENGTH_SHORT)
                            .show();
                    view.setTextColor(Color.RED);
                }
            } else {
                view.setTextColor(Color.BLACK);
            }
        }
    };
}
