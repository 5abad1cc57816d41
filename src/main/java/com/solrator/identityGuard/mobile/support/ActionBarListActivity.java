package com.solrator.identityGuard.mobile.support;

import com.solrator.identityGuard.mobile.ActivityWithIdle;

/**
 * A list screen with the support action bar: the role of ListActivity for ActivityWithIdle, the
 * base of ListActivityWithIdle (which nothing extends, so no list member is called).
 */
public class ActionBarListActivity extends ActivityWithIdle
{
}
