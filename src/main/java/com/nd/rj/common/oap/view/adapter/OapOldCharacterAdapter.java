/*
 * Shows a list of units as radio buttons and switches the current user's unit when a different one
 * is tapped. Tapping the already selected unit calls the listener's onFinish at once. Tapping
 * another unit runs ProgressChangeUser, which calls onChange off the UI thread; on success it
 * stores the new selection, re-syncs the visible radio buttons, sets the platform user's unit id
 * and calls onFinish. The selection lives in selectedCharacter and is compared by reference, and
 * setData and setOnChangeUser must be called before rows are shown or tapped.
 */
package com.nd.rj.common.oap.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.view.NdOapAddMember;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class OapOldCharacterAdapter extends BaseAdapter {

    private Context             mContext;
    private ArrayList<BindUser> mCharacterList;
    /**
     * Null means no unit is selected; because every check uses ==, this must be the very BindUser
     * instance held in mCharacterList, not an equal copy.
     */
    private BindUser        selectedCharacter = null;
    private OapOldCharacterAdapter.OnChangeUser onChangeUser;

    private View.OnClickListener onAddMember = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fetches authorization for the current session in the background, and only on success
            // does ProgressPostAdd open the add-member screen.
            new ProgressPostAdd(mContext, R.string.oap_getting_auth).execute();
        }

    };

    public OapOldCharacterAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater factory = LayoutInflater.from(mContext);
            convertView = factory.inflate(R.layout.nd_oap_character_item, null);
                }
                    // The tag carries the row's BindUser so the click handler and setRadioChecked
                    // can recover the item from the button alone.
                    RadioButton radioBtn = (RadioButton) convertView.findViewById(R.id.item_radio_btn);
        radioBtn.setText(mCharacterList.get(position).unitname);
        radioBtn.setTag(mCharacterList.get(position));
       
            radioBtn.setOnClickListener(new View.OnClickListener() {
     
                        @Override
                public void onClick(View v) {
                    // Re-tapping the current unit skips the background change and reports
                    // completion with no error buffer.
                    if (((BindUser) v.getTag()) == selectedCharacter) {
                        onChangeUser.onFinish(mCharacterList.get(position), null);
                    } else {
                        new ProgressChangeUser(mContext, R.string.oap_changing_user, v, parent).execute();
                    }
                                    }
                            });

        // The checked state is reapplied on every bind because a recycled row may still show
        // another unit's state.
        if (mCharacterList.get(position) != selectedCharacter) {
                        radioBtn.setChecked(false);
                    } else {
                        radioBtn.setChecked(true);
        }

        return convertView;
    }

    public void setData(ArrayList<BindUser> Characterlist) {
        mCharacterList = Characterlist;
    }

    @Override
    public int getCount() {
        // Throws if setData has not been called yet, since the list starts out null.
        return mCharacterList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCharacterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Walks the rows currently attached to the list and checks only the button whose tag is the
     * selected unit; with no selection it returns early and leaves every button as it is.
     */
    public void setRadioChecked(ViewGroup showViews) {
        if (selectedCharacter == null || showViews == null || showViews.getChildCount() < 1) {
            return;
        }
        for (int i = 0; i < showViews.getChildCount(); i++) {
            RadioButton checedBtn = (RadioButton) showViews.getChildAt(i).findViewById(R.id.item_radio_btn);
            if (checedBtn == null) {
                continue;
            }
            if (checedBtn.getTag() == null) {
                checedBtn.setChecked(false);
            } else {
                if (((BindUser) checedBtn.getTag()) == selectedCharacter) {
                    checedBtn.setChecked(true);
            } else {
                    checedBtn.setChecked(false);
                }
            }
        }
    }

    /**
     * 设置当前选中项
     * 
     * @param user
     */
    public void setSelectedCharacter(BindUser user) {
        selectedCharacter = user;
    }

    public void setOnChangeUser(OapOldCharacterAdapter.OnChangeUser onChangeUser) {
        this.onChangeUser = onChangeUser;
    }

    public interface OnChangeUser {
        public int onChange(BindUser user, StringBuilder errorMsg);

        public int onFinish(BindUser user, StringBuilder errorMsg);
    }

    public BindUser getSelectedCharacter() {
        return selectedCharacter;
            }

    private class ProgressChangeUser extends ProgressTask {

        private BindUser character;
        private ViewGroup parent;

        public ProgressChangeUser(Context context, int resId, View v, ViewGroup parent) {
            super(context, resId);
            this.character = (BindUser) v.getTag();
            this.parent = parent;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Hands the tapped unit and the task's error buffer to the listener; its return value
            // is the task's result.
            return onChangeUser.onChange(character, mErrorMsg);
        }

        @Override
        protected void doSuccess() {
            // The selection is updated before the re-sync so the new unit's button ends up checked
            // and the previous one cleared.
            selectedCharacter = character;
            setRadioChecked(parent);
            NdOapManagePlatform.getInstance().getUser().setOapUnitId(character.unitid);
            onChangeUser.onFinish(character, mErrorMsg);
        }

        @Override
        protected void doFail(int result) {
            // The tap has already checked the tapped button, so the visible rows are re-synced to
            // the unchanged selection, which clears it again.
            super.doFail(result);
            setRadioChecked(parent);
        }

    }

    private class ProgressPostAdd extends ProgressTask {

        public ProgressPostAdd(Context context, int resId) {
            super(context, resId);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            return NdOapManagePro.getIntance(mContext).GetAuth(
                    NdOapManagePlatform.getInstance().getUser().getSessionId(), mErrorMsg);
        }

        @Override
        protected void doSuccess() {
            Intent intent = new Intent(mContext, NdOapAddMember.class);
            // The extra is null when no unit has been selected.
            intent.putExtra("CUR_ORG", selectedCharacter);
            mContext.startActivity(intent);
        }

    }

}
