package com.E.L.I.lab.dev3939.andapps070;

/**
 * Base of the app's top screen, which lists the other screens; it has no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type name under which analytics report every dashboard screen.
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // No parent screens, because this is the top screen.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // False, as there is nothing above the top screen to go up to.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
