package com.telretec.vipwink.ui;

/**
 * Base of the screens outside the signed-in area (tutorial, sign-in, logout): no menu drawer, no
 * search and no push registration.
 */
public abstract class AbstractRestActivityNoBaseActivity extends AbstractBaseActivity {
}
