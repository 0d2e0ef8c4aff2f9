// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.Fragment, an androidx Fragment
// whose view comes from onInflateView, inflated with the fragment's own theme when one is set,
// and which can be handed key events by its activity.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends androidx.fragment.app.Fragment {
    private int themeRes;

    public void setThemeRes(int themeRes) {
        this.themeRes = themeRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themed = themeRes != 0
                ? inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), themeRes))
                : inflater;
        return onInflateView(themed, container, savedInstanceState);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
