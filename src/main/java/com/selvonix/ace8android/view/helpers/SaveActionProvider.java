/*
 * Supplies an animated action-bar save icon whose tap is forwarded to the active fragment's
 * options-item handling. The creation path without arguments looks up the save item in a
 * BaseFragment's menu. The path taking a menu item passes the item it was given. Either way, the
 * icon's frame animation is restarted as soon as the view is built, so it plays from its first
 * frame while shown.
 */
package com.selvonix.ace8android.view.helpers;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ActionProvider;
import androidx.fragment.app.Fragment;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;

public class SaveActionProvider extends ActionProvider{

    private final Context mContext;
    private MenuItem mMenuItem;

    public SaveActionProvider(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public View onCreateActionView() {
        // Kept local; unlike the refresh provider, nothing about the view is stored in a field.
        ImageView root = (ImageView)LayoutInflater.from(mContext).inflate(R.layout.selvonix_save_view, null);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity ac = (MainActivity)mContext;
                Fragment current = ac.getActiveFragment();

                // A non-BaseFragment or null active fragment gets no call; a BaseFragment whose
                // menu is not yet set is skipped too.
                if(current instanceof BaseFragment){
                    BaseFragment fr = (BaseFragment) current;
                    if(fr.getMenu() != null)
                        current.onOptionsItemSelected( ((BaseFragment) current).getMenu().findItem(R.id.action_save) );
                }
            }
        });

        // The layout's image must be an AnimationDrawable for this cast. Stopping before starting
        // resets it, so start begins again from the first frame.
        AnimationDrawable saveplz = (AnimationDrawable)root.getDrawable();
        saveplz.stop();
        saveplz.start();
        return root;
    }

    @Override
    public View onCreateActionView(MenuItem menuItem) {
        mMenuItem = menuItem;
        ImageView root = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.selvonix_save_view, null);

        // Returning false keeps the item's normal click handling in effect.
        mMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return false;
            }
        });

        // Unlike the path without arguments, any active fragment receives the stored item here,
        // not only a BaseFragment.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).getActiveFragment().onOptionsItemSelected(
                        mMenuItem
                );
            }
        });

        AnimationDrawable saveplz = (AnimationDrawable)root.getDrawable();
        saveplz.stop();
        saveplz.start();
        return root;
    }

}
