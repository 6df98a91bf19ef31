/*
 * Supplies an action-bar refresh icon that spins on each tap and forwards the tap to the active
 * fragment's options-item handling. There are two creation paths. The one without arguments looks
 * up the refresh item in a BaseFragment's menu. The one taking a menu item stores that item and
 * passes it on. Each creation inflates a new ImageView and reloads the rotation animation into the
 * fields, so click handlers always act on the most recent view.
 */
package com.selvonix.ace8android.view.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.view.ActionProvider;
import androidx.fragment.app.Fragment;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;

public class RefreshActionProvider extends ActionProvider{

    /**
     * Holds the most recently inflated icon; both click handlers animate this field rather than
     * the clicked view.
     */
    private ImageView root;
    private final Context mContext;
    private MenuItem mMenuItem;
    private Animation animation;

    public RefreshActionProvider(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public View onCreateActionView() {
        // Inflated without a parent, so no container layout params are applied.
        root = (ImageView)LayoutInflater.from(mContext).inflate(R.layout.selvonix_refresh_view, null);
        root.setAnimation(null);

        animation = AnimationUtils.loadAnimation(mContext, R.anim.refresh_rotate_anim);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the running animation first makes each tap restart the rotation from
                // the beginning.
                root.clearAnimation();
                root.setAnimation(null);
                root.startAnimation(animation);

                // The context is cast directly, so this path relies on the provider being built
                // with a MainActivity.
                MainActivity ac = (MainActivity)mContext;
                if(ac != null){
                    // Forward the refresh action to the active fragment
                    Fragment current = ac.getActiveFragment();
                    // Only a BaseFragment exposes getMenu; any other or a null active fragment
                    // receives no call, and so does a BaseFragment whose menu is not yet set.
                    if(current instanceof BaseFragment){
                        BaseFragment fr = (BaseFragment) current;
                        if(fr.getMenu() != null){
                            // The fragment receives the item from its own menu, found by the
                            // refresh id, just as a normal menu selection would deliver it.
                            current.onOptionsItemSelected( ((BaseFragment)current).getMenu().findItem(R.id.action_refresh) );
                        }
                    }
                }
            }
        });
        return root;
    }

    @Override
    public View onCreateActionView(MenuItem menuItem) {
        mMenuItem = menuItem;
        // Drops any action view the item already had before this provider's view is returned.
        mMenuItem.setActionView(null);
        root = (ImageView)LayoutInflater.from(mContext).inflate(R.layout.selvonix_refresh_view, null);
        root.setAnimation(null);

        animation = AnimationUtils.loadAnimation(mContext, R.anim.refresh_rotate_anim);

        // Returning false lets the item's normal click handling go on.
        mMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return false;
            }
        });
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.clearAnimation();
                root.setAnimation(null);
                root.startAnimation(animation);

                // Prefers the constructor context; if that is not a MainActivity, the context held
                // by the ActionProvider is tried instead. The stored menu item is passed
                // unchanged.
                if(mContext instanceof MainActivity){
                ((MainActivity) mContext).getActiveFragment().onOptionsItemSelected(
                        mMenuItem);
                }
                else{
                    Context context = getContext();
                    if(context instanceof MainActivity){
                        ((MainActivity) context).getActiveFragment().onOptionsItemSelected(
                                mMenuItem);
                    }
                }
            }
        });
        return root;
    }

}
