package com.nd.meetingrecord.main;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * fragment activity的基类：内容在上，侧滑菜单在下
 */
public class FragmentBaseActivity extends SlidingFragmentActivity {
}
