/*
 * Shows an organization tree and a search list for picking members, and returns the chosen OapUser
 * list as the "contacts" result. onCreate builds the views and reads any preselected members into
 * the static mSelectUsers. It then fills the static mUser and mCharacter from the platform user
 * and the "CUR_ORG" extra and starts an authority check. StructFragment's StructLoader reads those
 * statics on a background thread to build the root Node, and the fragment then wraps it in a
 * TreeAdapter held in ta. Tree taps, search checkboxes and loadThread results all change
 * mSelectUsers and keep the tree's check marks and the title count, stored in tvTitle's tag, in
 * step.
 */
package com.nd.rj.common.oap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.business.OapPro;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapImage;
import com.nd.rj.common.oap.entity.OapUnit;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.view.adapter.OapSearchAdapter;
import com.nd.rj.common.oap.view.tree.Node;
import com.nd.rj.common.oap.view.tree.TreeAdapter;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;
import java.util.List;

public class OapTreeShow extends BaseOAPActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int LOAD_ITEM = 1;
    /** 获取权限 **/
    private static final int LOAD_RIGHT = 2;
    /**
     * Built anew in each onLoadFinished and null until the first load ends, so the search and
     * selection code checks it before syncing check marks.
     */
    private TreeAdapter ta;
    /**
     * Written by loadThread on its worker thread and read by mHandler on the main thread when
     * LOAD_ITEM arrives.
     */
    private ArrayList<Node> nodeList = new ArrayList<Node>();
    ArrayList<Node> mUnitList = new ArrayList<Node>();
    /**
     * Static so the static StructLoader can read the current user and organization; setData must
     * fill them before the loader runs.
     */
    private static UserInfo mUser;
    private static BindUser mCharacter;
    private StructFragment mStructFragment;
    private EditText etSearch;
    /**
     * The shared selection list; the search adapter, the TreeAdapter and the loaders all receive
     * this same list object.
     */
    private static ArrayList<OapUser> mSelectUsers;
    private List<Node> nodes = new ArrayList<Node>();
    private ListView search_list;
    long start = 0;
    private ArrayList<OapUser> searchUsers = new ArrayList<OapUser>();
    private boolean flesh = false;
    private TextView clearSearch;
    private TextView mTvBack;
    private TextView mTvConfirm;
    private TextView mTvAddMember;
    private TextView tvTitle;
    /**
     * Set from the "purpose" extra in onLoadFinished and stays false until then, so tree taps and
     * the search rows cannot select members before the tree is loaded.
     */
    private boolean mHasCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // init must run first: it creates the views and the fragment that setData's later results
        // and the loader depend on.
        init();
        setData();
    }

    protected void init() {
        setContentView(R.layout.nd_oap_tree);
        mTvBack = (TextView) findViewById(R.id.tvBack);
        mTvConfirm = (TextView) findViewById(R.id.tvFinish);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.oap_select_member);
        // The tag holds the count of selected members and starts at 0; the selection handlers
        // read, change and write it back.
        tvTitle.setTag(0);
        etSearch = (EditText) findViewById(R.id.etSearchCondition);
        search_list = (ListView) findViewById(R.id.search_list);
        clearSearch = (TextView) findViewById(R.id.tvNum);
        clearSearch.setOnClickListener(this);
        mTvAddMember = (TextView) findViewById(R.id.tvDo);
        mTvAddMember.setText(R.string.oap_add_member);
        mTvAddMember.setOnClickListener(this);
        mTvBack.setOnClickListener(this);
        mTvConfirm.setOnClickListener(this);
        tvRefresh = (TextView) findViewById(R.id.tvRefresh);
        tvRefresh.setOnClickListener(this);
        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // A tap on a search row only flips the checkbox in that row, and the checkbox's
                // listener does the selection.
                CheckBox box = (CheckBox) arg1.findViewById(R.id.searchCheck);
                box.setChecked(!box.isChecked());
            }
        });
        // get mSelectUsers
        getExistUser();
        // Example: two preselected members give the title "选择成员(2)" and a tag of 2.
        if (mSelectUsers != null && mSelectUsers.size() > 0) {
            tvTitle.setText("选择成员(" + mSelectUsers.size() + ")");
            tvTitle.setTag(mSelectUsers.size());
        }

        // search
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                String key = etSearch.getText().toString();
                // With an empty or blank key, the search list is hidden and the tree is shown
                // again.
                if (key == null || "".equals(key.trim())) {
                    clearSearch.setVisibility(View.GONE);

                    // tree是否构建完成
                    if (ta != null) {
                        // The search may have changed the selection, so ID-only Nodes built from
                        // mSelectUsers are passed to the tree to refresh its check marks.
                        ArrayList<Node> tmpNodes = new ArrayList<Node>();
                        for (OapUser oap : mSelectUsers) {
                            Node node = new Node();
                            node.setId(oap.uid);
                            tmpNodes.add(node);
                        }
                        ta.setIsCheck(tmpNodes, true);
                    }
                    search_list.setVisibility(View.GONE);
                    mStructFragment.setListShownNoAnimation(true);
                } else {
                    clearSearch.setVisibility(View.VISIBLE);
                    // Cleared before each query so the results of earlier keystrokes do not pile
                    // up; a new adapter is built on every change.
                    searchUsers.clear();

                    // 显示搜索list，隐藏tree
                    mStructFragment.setListShown(false);
                    search_list.setVisibility(View.VISIBLE);

                    // 数据库查询
                    OperOap.getInstance().selectUserSearch(searchUsers, key,
                            mCharacter.unitid, mSelectUsers);

                    OnCheckSearch onCheckSearch = new OnCheckSearch();
                    OapSearchAdapter stockAdapter = new OapSearchAdapter(
                            OapTreeShow.this, searchUsers, mSelectUsers,
                            onCheckSearch);

                    // Copies the self-selection rule from the tree if it exists; before the first
                    // load the adapter keeps its own defaults.
                    if (ta != null) {
                        stockAdapter.canChooseSelf = ta.canChooseSelf;
                        stockAdapter.self_uap_uid = ta.self_user_id;
                    }
                    stockAdapter.hasCheckbox = mHasCheckBox;
                    search_list.setAdapter(stockAdapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // stucture fragment
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created and added to the code_list container only when the lookup at
        // android.R.id.content finds nothing.
        if (fm.findFragmentById(android.R.id.content) == null) {
            mStructFragment = new StructFragment();
            fm.beginTransaction().add(R.id.code_list, mStructFragment)
                    .commit();
        }
    }

    private void setData() {
        // get user
        mUser = NdOapManagePlatform.getInstance().getUser();

        // The organization to browse comes from the caller; without it, the add-member button is
        // hidden and the user's own unit and OAP uid are used.
        mCharacter = (BindUser) getIntent().getSerializableExtra("CUR_ORG");

        if (mCharacter == null) {
            mTvAddMember.setVisibility(View.GONE);
            mCharacter = new BindUser();
            mCharacter.unitid = mUser.getOapUnitId();
            mCharacter.oap_id = mUser.getOapUid();
        }

        // 获取用户权限
        new loadRight().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        TreeAdapter tmp = (TreeAdapter) parent.getAdapter();
        // An expanded node only collapses; a collapsed node that has no children and is not type 2
        // first has its children loaded by loadThread, which expands it afterwards.
        Node node = (Node) ((TreeAdapter) parent.getAdapter()).getItem(position);
        if (node.isExpanded()) {
            ((TreeAdapter) parent.getAdapter()).ExpandOrCollapse(position);
        } else {
            if (!node.hasChildren() && node.getType() != 2) {
                new loadThread(parent, node, position).start();
            } else{
                ((TreeAdapter) parent.getAdapter()).ExpandOrCollapse(position);
            }
        }
        // Only type 2 nodes can be checked, and only when checkboxes are on. Example: if
        // canChooseSelf is false and self_user_id is 1001, a node whose uap_uid is "1001" is not
        // toggled.
        if(node.getType() == 2 && mHasCheckBox){
            // 控制可否选择自己
            if (ta.canChooseSelf
                    || !(node.getUap_uid().equals(String
                            .valueOf(ta.self_user_id)))) {
                ArrayList<Node> tmpNodes = new ArrayList<Node>();
                tmpNodes.add(node);
                tmp.checkNode(node, !node.isChecked());
            }
        }

    }

    /**
     * Fills a subtree synchronously by recursing into every type 1 child and setting a stored
     * image path as the icon of each type 2 child; it passes null instead of the selection when
     * loading users.
     */
    public void selectUser(Node parent) {
        OperOap.getInstance().selectUserExtend(parent, null);
        OperOap.getInstance().selectDeptExtend(parent);
        for (Node node : parent.getChildren()) {
            if (node.getType() == 1) {
                selectUser(node);
            } else if (node.getType() == 2) {
                OapImage image = new OapImage();
                image.uid = node.getId();
                OperOap.getInstance().selectImageById(image);
                node.setIcon(image.path);
            }
        }
    }

    private TextView tvRefresh;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSearch) {

        } else if (v.getId() == R.id.tvRefresh) {
            Bundle b = new Bundle();
            b.putBoolean("refresh", true);
            // Restarts loader 0 with refresh=true, so StructLoader syncs from the server even if
            // the unit is already stored locally.
            mStructFragment.getLoaderManager()
                    .restartLoader(0, b, mStructFragment);
        } else if (v.getId() == R.id.tvNum) { // 清除查询
            // Clearing the text fires onTextChanged with an empty key, which restores the tree.
            etSearch.setText("");

        } else if (v.getId() == R.id.tvBack) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.tvDo) {
            // Repeats the authority call behind a progress dialog; doSuccess then opens the
            // contact import screen.
            new ProgressPostAdd(this, R.string.oap_getting_auth).execute();
        } else if (v.getId() == R.id.tvFinish) {
            Intent intent = new Intent();
            // The shared selection list goes back to the caller and is also passed to the callback
            // listener before the activity closes.
            intent.putParcelableArrayListExtra("contacts", mSelectUsers);
            setResult(RESULT_OK, intent);
            NdOapMisCallbackListener.onSelectMemberFinishProcess(mSelectUsers);
            finish();
        }
    }

    /**
     * Handles checkbox changes in the search list and keeps mSelectUsers, the tree's check marks
     * and the title count in step.
     */
    public class OnCheckSearch implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            OapUser user = (OapUser) arg0.getTag();
            // 控制可否选择自己
            if ((ta != null ? ta.canChooseSelf
                    : getIntent().getBooleanExtra("can_choose_self", true))
                    || !(user.uap_uid.equals(String
                            .valueOf(mUser.getUapUid())))) {
                if (arg1) {
                    boolean flag = true;
                    // Scans the whole list, so a user whose uid is already selected is never added
                    // twice.
                    for (OapUser u : mSelectUsers) {
                        if (u.uid.equals(user.uid)) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        // The added user is marked with type -1 and given the current
                        // organization's name before it is stored.
                        user.type = -1;
                        user.unitname = mCharacter.unitname;
                        mSelectUsers.add(user);

                        // 如果有构建好树就改变节点
                        if (ta != null) {
                            ArrayList<Node> tmpNodes = new ArrayList<Node>();
                            for (OapUser oap : mSelectUsers) {
                                Node node = new Node();
                                node.setId(oap.uid);
                                tmpNodes.add(node);
                            }
                            ta.setIsCheck(tmpNodes, true);
                        }

                        // Example: with the tag at 2, checking a new user sets it to 3 and the
                        // title to "选择成员(3)". If the count falls to 0, the bare title is shown.
                        int choosed = (Integer) tvTitle.getTag();
                        choosed++;
                        if (choosed < 0) {
                            choosed = 0;
                        }
                        if (choosed != 0) {
                            tvTitle.setText("选择成员(" + choosed + ")");
                        } else {
                            tvTitle.setText("选择成员");
                        }
                        tvTitle.setTag(choosed);
                    }
                } else {
                    int j = -1;
                    // The count drops once per matching uid, and j keeps the index of the last
                    // match.
                    for (int i = 0, size = mSelectUsers.size(); i < size; i++) {
                        if (mSelectUsers.get(i).uid.equals(user.uid)) {
                            j = i;
                            int choosed = (Integer) tvTitle.getTag();
                            choosed--;
                            if (choosed < 0) {
                                choosed = 0;
                            }
                            if (choosed != 0) {
                                tvTitle.setText("选择成员(" + choosed + ")");
                            } else {
                                tvTitle.setText("选择成员");
                            }
                            tvTitle.setTag(choosed);
                        }
                    }

                    if (j != -1) {
                        // The removed user gets type 0, and the tree is resynced with the
                        // remaining selection.
                        user.type = 0;
                        mSelectUsers.remove(j);

                        // 如果有构建好树就改变节点
                        if (ta != null) {
                            ArrayList<Node> tmpNodes = new ArrayList<Node>();
                            for (OapUser oap : mSelectUsers) {
                                Node node = new Node();
                                node.setId(oap.uid);
                                tmpNodes.add(node);
                            }
                            ta.setIsCheck(tmpNodes, true);
                        }
                    }
                }
            }
        }
    }

    // 获取人员信息
    public void getUser(Node node, ArrayList<Node> tmpList) {
        // Collects the type 2 nodes under a node into tmpList, going down through type 1 nodes;
        // other types are neither added nor searched.
        for (Node user : node.getChildren()) {
            if (user.getType() == 2) {
                tmpList.add(user);
            }
            if (user.getType() == 1) {
                getUser(user, tmpList);
            }
        }
    }

    /**
     * Walks the same way as the overload above but appends a new OapUser to mSelectUsers for each
     * type 2 node found, without checking for existing entries.
     */
    public void getUser(Node node) {
        for (Node user : node.getChildren()) {
            if (user.getType() == 2) {
                OapUser u = new OapUser();
                u.unitid = user.getUnitid();
                u.uid = user.getId();
                u.username = user.getText();
                u.unitname = mCharacter.unitname;
                mSelectUsers.add(u);
            }
            if (user.getType() == 1) {
                getUser(user);
            }
        }
    }

    /**
     * 初始化已经选过的联系人
     */
    private void getExistUser() {
        // Preselected members come from the "member" extra; an empty list is used when it is
        // absent so later loops never meet null.
        mSelectUsers = getIntent().getParcelableArrayListExtra("member");
        if (mSelectUsers == null) {
            mSelectUsers = new ArrayList<OapUser>();
        }
    }

    /**
     * 创建ListFragment
     * 
     */
    @SuppressLint("ValidFragment")
    public class StructFragment extends ListFragment implements
            LoaderManager.LoaderCallbacks<Node> {

        /**
         * Starts loader 0 once the activity exists; a later refresh restarts the same id with
         * arguments.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setEmptyText("无数据");
            getListView().setCacheColorHint(
                    getResources().getColor(R.color.oap_bg));
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public Loader<Node> onCreateLoader(int arg0, Bundle arg1) {
            // Each call opens the per-user config database before the loader queries it, and hides
            // the list so progress shows while it loads.
            StructLoader sLoader = new StructLoader(getActivity());
            if (arg1 != null) {
                sLoader.forceRefresh = arg1.getBoolean("refresh", false);
            }
            // open db
            CfgDBHelper.getInstance().open(getApplicationContext(),
                    mUser.getUserName());
            setListShownNoAnimation(false);
            return sLoader;
        }

        @Override
        public void onLoadFinished(Loader<Node> arg0, Node arg1) {
            // Shows the list with animation only when the fragment is resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            // The adapter receives the title view and the shared selection so it can update the
            // count and check marks itself.
            ta = new TreeAdapter(OapTreeShow.this, arg1, true,
                    tvTitle, mSelectUsers, mCharacter);
            ta.self_user_id = mUser.getUapUid();
            // 是否可以选择自己
            ta.canChooseSelf = getIntent().getBooleanExtra("can_choose_self",
                    true);
            // A "purpose" of false means view-only: the confirm button is hidden and search rows
            // no longer toggle.
            mHasCheckBox = getIntent().getBooleanExtra("purpose",
                    true);
            if(!mHasCheckBox){// 只能查看，将确定控件隐藏
                mTvConfirm.setVisibility(View.GONE);
                search_list.setOnItemClickListener(null);
            }
            ta.setCheckBox(mHasCheckBox);
            ta.setExpandedCollapsedIcon(R.drawable.nd_oap_tree_ex,
                    R.drawable.nd_oap_tree_ec);
            // The tree starts expanded to the first level, and taps on its rows are routed to the
            // activity's onItemClick.
            ta.setExpandLevel(1);
            setListAdapter(ta);
            getListView().setOnItemClickListener(OapTreeShow.this);
        }

        @Override
        public void onLoaderReset(Loader<Node> arg0) {
            // Detaches the root from the adapter so the old tree is dropped when the loader
            // resets.
            if (ta != null) {
                ta.setNode(null);
            }
        }
    }

    /**
     * Static loader that builds the organization tree from the static mCharacter, mUser and
     * mSelectUsers.
     */
    public static class StructLoader extends AsyncTaskLoader<Node> {
        // 加载组织架构数据，上下文为OapTreeShow
        private Context ctx;
        /**
         * Receives any error text from the server sync; the loader itself never reads it.
         */
        private StringBuilder mErrorMsg;
        /**
         * Set from the "refresh" argument in onCreateLoader; when true, the server sync runs even
         * if the unit is found locally.
         */
        boolean forceRefresh;
        /**
         * Keeps the last built tree so onStartLoading can skip reloading once a result exists.
         */
        Node root = null;

        public StructLoader(Context context) {
            super(context);
            ctx = context;
            mErrorMsg = new StringBuilder();
        }

        @Override
        public Node loadInBackground() {
            // get cur org
            OapUnit unit = OperOap.getInstance()
                    .GetUnitById(mCharacter.unitid);
            // A unit missing from the local store, or a forced refresh, triggers a sync that fills
            // a new OapUnit from the server.
            if (unit == null || forceRefresh) {
                unit = new OapUnit();
                // 从服务器获取根结点
                OapPro.getInstance(ctx).OapSyn(mCharacter, mUser, unit, mErrorMsg);
            }

            // Stores the unit name on the shared BindUser, where the selection code copies it into
            // each chosen user's unitname.
            mCharacter.unitname = unit.name;
            // build root 构建整个组织架构
            root = buildUnit(unit);
            // Departments are added first, then child units, then the "未分组" group as the last
            // child of the root.
            if (root != null) {
                // 构建部门
                buildDept(root);
                // build child unit
                // 构建子结点
                buildChildUnit(root);

                ArrayList<OapUser> users = new ArrayList<OapUser>();
                OperOap.getInstance().selectUserByUnit(users, mCharacter.unitid);

                // 构建未分组
                buildChildGroup(root);
            }
            return root;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Loads only when content has changed or no tree has been built yet.
            if (takeContentChanged() || root == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Node data) {
            super.deliverResult(data);
        }

        private Node buildUnit(OapUnit unit) {
            Node node = new Node();
            // The unit id is used as both the node id and its value.
            node.setId(String.valueOf(unit.unitid));
            node.setText(unit.name);
            node.setValue(String.valueOf(unit.unitid));
            return node;
        }

        private void buildChildUnit(Node node) {
            OperOap.getInstance().selectUnitChildExtend(node);
        }

        private void buildDept(Node node) {
            OperOap.getInstance().selectDeptByUnitExtend(node);
        }

        private void buildChildGroup(Node node) {
            // Adds a synthetic "未分组" group with id "0" and type 1 under the root, then fills it
            // with the root's users that are not grouped elsewhere, passing the current selection.
            Node tmp_node = new Node();
            tmp_node.setParent(node);
            tmp_node.setId("0");
            tmp_node.setPid(node.getId());
            tmp_node.setText("未分组");
            tmp_node.setValue("0");
            tmp_node.setType(1);
            tmp_node.setCheckBox(true);
            node.add(tmp_node);
            OperOap.getInstance().selectUserByRoot(tmp_node, node.getId(), mSelectUsers);
        }
    }

    /**
     * Runs the authority call on a worker thread and posts its integer result to mHandler.
     */
    private class loadRight extends Thread {
        @Override
        public void run() {
            StringBuilder mErrorMsg = new StringBuilder();
            int ireturn = NdOapManagePro.getIntance(OapTreeShow.this)
                    .GetAuth(NdOapManagePlatform.getInstance().getUser()
                            .getSessionId(), mErrorMsg);
            Message msg = mHandler.obtainMessage();
            msg.what = LOAD_RIGHT;
            msg.obj = ireturn;
            msg.sendToTarget();
        }
    }

    // 展开结点时加载子结点数据的线程
    public class loadThread extends Thread {
        private AdapterView<?> parent;
        private Node node;
        private int position;

        loadThread(AdapterView<?> adpapter, Node node, int position) {
            parent = adpapter;
            this.node = node;
            this.position = position;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Type 0 nodes skip the queries, and their existing children are handed on
                // unchanged.
                if (node.getType() != 0) {
                    // 组织架构
                    // 添加部门
                    OperOap.getInstance().selectDeptExtend(node);
                    // 添加人员
                    OperOap.getInstance()
                            .selectUserExtend(node, mSelectUsers);
                    // Each user child gets its stored image path as its icon.
                    for (Node child : node.getChildren()) {
                        if (child.getType() == 2) {
                            OapImage image = new OapImage();
                            image.uid = child.getId();
                            OperOap.getInstance().selectImageById(image);
                            child.setIcon(image.path);
                        }
                    }
                }
                // Shared with the handler through a field rather than the message; if a query
                // throws, nodeList keeps its previous value.
                nodeList = node.getChildren();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Sent in finally, so the handler runs even after an exception; the AdapterView
                // travels in obj and the position in the data bundle.
                Message msg = mHandler.obtainMessage();
                msg.what = LOAD_ITEM;
                Bundle bun = new Bundle();
                bun.putInt("position", position);
                msg.setData(bun);
                msg.obj = parent;
                msg.sendToTarget();
            }
        }

    }

    /**
     * Created as an activity field, so it processes messages on the main thread, where the adapter
     * and views can be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_ITEM: {
                    AdapterView<?> parent = (AdapterView<?>) msg.obj;
                    int position = msg.getData().getInt("position");
                    ((TreeAdapter) parent.getAdapter()).addNewNode(nodeList,
                            position);
                    ((TreeAdapter) parent.getAdapter())
                            .ExpandOrCollapse(position);
                    break;
                }

                case LOAD_RIGHT: {
                    // The result arrives boxed as an Integer in obj.
                    int iret = (Integer) msg.obj;
                    // Only a return code of 0 from GetAuth, with a CUR_ORG given, shows the
                    // add-member button. Otherwise it stays hidden, as setData hides it when no
                    // CUR_ORG was given.
                    if (iret == 0 && getIntent().getSerializableExtra("CUR_ORG") != null) {
                        findViewById(R.id.tvDo).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tvDo).setVisibility(View.GONE);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    private class ProgressPostAdd extends ProgressTask {
        public ProgressPostAdd(Context context, int resId) {
            super(context, resId);
        }

        @Override
        protected void doSuccess() {
            // Opens the contact import screen with direct_back set, using the task's context.
            Intent intent = new Intent(mContext, NdOapImportContact.class);
            intent.putExtra("direct_back", true);
            mContext.startActivity(intent);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The result code and the error text in the inherited mErrorMsg go back to
            // ProgressTask, which decides whether doSuccess runs.
            return NdOapManagePro.getIntance(OapTreeShow.this).GetAuth(
                    NdOapManagePlatform.getInstance().getUser().getSessionId(),
                    mErrorMsg);
        }
    }
}
