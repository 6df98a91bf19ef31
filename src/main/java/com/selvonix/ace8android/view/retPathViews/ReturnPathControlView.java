/*
 * Lays out the return path controls: the ingress selection, slider and offset adjusters, a
 * RetOePropertyTextView, two routing views, a plugin view, and the output and return images with
 * their path line. setupViews looks the children up once. setFocus then reapplies their focus
 * state and the horizontal placement of the images. mOnFocus, mMirrorView and mCenterWhenUnfocused
 * are shared state, and changeFocus, setMirrorView and setCenterWhenUnfocused each feed them back
 * into setFocus.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.OutputTwoView;
import com.selvonix.ace8android.view.routingViews.RetPathOldRoutingView;
import com.selvonix.ace8android.view.routingViews.RetPathRoutingView;

public class ReturnPathControlView extends RelativeLayout {

  public boolean mOnFocus = true;
  private boolean mMirrorView = false;
  private boolean mCenterWhenUnfocused = true;

  /**
   * Child views
   */
  IngressSelectionAdjustmentView ingressSelectionAdjustmentView;
  IngressOffsetAdjustmentView ingressOffsetAdjustmentView;
  IngressSliderAdjustmentView ingressSliderAdjustmentView;

  RetPathRoutingView retPathRoutingView;
  RetPathOldRoutingView retPathOldRoutingView;

  OutputTwoView outputImageView;
  ImageView outputImageView2;
  ImageView returnImageView;
  RetOePropertyTextView retOePropertyTextView;
  PluginConfigurationView retPluginView;
  View returnImagePathLineView;

  private View root;

  /**
   * Skips reading attributes, so focus stays at its default of true.
   */
  public ReturnPathControlView(Context context) {
    super(context);
    setup();
  }

  public ReturnPathControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributeSet(attrs);
    setup();
  }

  private void readAttributeSet(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ForwardPathControlView);
    int indexCount = a.getIndexCount();
    for (int i = 0; i < indexCount; i++) {
      int attr = a.getIndex(i);
      switch (attr) {
        case 1:
          mOnFocus = a.getBoolean(attr, false);
          break;
      }
    }
    a.recycle();

  }

  private void setup() {
    root = inflate(getContext(), R.layout.view_returnpathcontrolview, this);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setLayoutParams(layoutParams);

    setupViews();

  }

  private void setupViews() {
    ingressSliderAdjustmentView = root.findViewById(R.id.return_path_level_view);
    ingressSelectionAdjustmentView = root.findViewById(R.id.ingress_selection_view);
    ingressOffsetAdjustmentView = root.findViewById(R.id.return_path_level_offset_view);
    outputImageView = root.findViewById(R.id.outputImage);
    outputImageView2 = root.findViewById(R.id.outputImage2);
    returnImageView = root.findViewById(R.id.returnImage);
    returnImagePathLineView = root.findViewById(R.id.returnImagePathLine);
    retOePropertyTextView = root.findViewById(R.id.oe_view);
    retPathRoutingView = root.findViewById(R.id.routingImageBtn);
    retPathOldRoutingView = root.findViewById(R.id.oldRoutingView);
    retPluginView = root.findViewById(R.id.return_path_plugin);

    // The initial focus is applied only after every child is found, because setFocus uses all of
    // them.
    setFocus(mOnFocus);

  }

  /**
   * root is this view itself after inflating into it, so these are its own params. The parent must
   * lay it out with LinearLayout params. Focused gives weight 0, which keeps the wrapped size.
   * Unfocused gives weight 1, so the view shares the parent's spare space.
   */
  public void changeFocus() {
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) root.getLayoutParams();
    mOnFocus = !mOnFocus;
    if (mOnFocus) {
      layoutParams.weight = 0f;
    } else {
      layoutParams.weight = 1f;
    }

    root.setLayoutParams(layoutParams);
    setFocus(mOnFocus);
  }

  public void setFocus(boolean focus) {

    // align turns on centering only when the view is unfocused and centering is enabled. align2
    // right-aligns only when the view is not centering and is mirrored. For example, focus false
    // with centering on gives align TRUE and align2 0. A value of 0 passed to addRule clears that
    // rule, so the two placements never apply together.
    int align = ((mCenterWhenUnfocused && !focus) ? RelativeLayout.TRUE : 0);
    int align2 = (align == 0 && mMirrorView ? RelativeLayout.TRUE : 0);

    ingressSelectionAdjustmentView.setFocus(focus, align);
    ingressSliderAdjustmentView.setFocus(focus, align);
    ingressOffsetAdjustmentView.setFocus(focus, align);
    retOePropertyTextView.setFocus(focus);
    retPathRoutingView.setFocus(focus);
    retPathOldRoutingView.setFocus(focus);

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) outputImageView.getLayoutParams();
    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) outputImageView2.getLayoutParams();
    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) returnImageView.getLayoutParams();
    RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) returnImagePathLineView.getLayoutParams();
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, align);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align2);
    layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, align);
    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align2);
    layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align2);
    layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, align);


    layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align2);
    // The path line keeps a 31 dp inset from the side it is anchored to: a right margin when
    // right-aligned, and a left margin otherwise.
    layoutParams4.rightMargin = (align2 == RelativeLayout.TRUE ?
            ViewHelper.pixelsFromDP(getContext(), 31) : 0);

    layoutParams4.leftMargin = (align2 != RelativeLayout.TRUE ?
            ViewHelper.pixelsFromDP(getContext(), 31) : 0);

    outputImageView.setLayoutParams(layoutParams);
    outputImageView2.setLayoutParams(layoutParams2);
    returnImageView.setLayoutParams(layoutParams3);
    returnImagePathLineView.setLayoutParams(layoutParams4);
  }

  public void enableFocusChange() {
    // When the layout style is ACE8 and the extended layout style is 0, no click listeners are
    // attached, so tapping cannot toggle focus.
    if (UISettings.getSettings().getLayoutStyle() == UISettings.LayoutStyle.ACE8 &&
            (UISettings.getSettings().getLayoutStyle() == UISettings.LayoutStyle.AC3x00 || UISettings.getSettings().getLayoutStyleEx() == 0)) {
      return;
    }

    // Tapping the icon of the offset or slider adjuster toggles focus. Each call replaces any
    // earlier listener on that icon.
    ingressOffsetAdjustmentView.findViewById(R.id.imageView).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        changeFocus();
      }
    });
    ingressSliderAdjustmentView.findViewById(R.id.imageView).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        changeFocus();
      }
    });
  }

  public void showPlugin(boolean show, boolean showTitle) {
    retPluginView.setVisibility(show ? VISIBLE : GONE);
    // The title shows only when the plugin itself is shown and showTitle is true.
    retPluginView.showTitle(show && showTitle);
  }

  public void setPluginMultiLine(boolean multiLine) {
    retPluginView.setMultiLine(multiLine);
  }

  /**
   * When show is true, the OutputTwoView node is visible with its states disabled, and the plain
   * image, return image and path line are hidden. When show is false, the plain image is visible,
   * and the return image and path line appear only if hasReturn is true. Both images receive
   * resId.
   */
  public void showNode(boolean show, boolean hasReturn, int resId) {

    OutputTwoView retImageBtn = root.findViewById(R.id.outputImage);
    retImageBtn.setVisibility(show ? VISIBLE : GONE);
    retImageBtn.setImageSrc(resId);
    retImageBtn.setStatesDisabled(true);

    ImageView imageBtn = root.findViewById(R.id.outputImage2);
    imageBtn.setVisibility(show ? GONE : VISIBLE);
    imageBtn.setImageResource(resId);

    returnImageView.setVisibility(show || !hasReturn ? GONE : VISIBLE);
    returnImagePathLineView.setVisibility(!show && hasReturn ? VISIBLE : GONE);

  }

  /**
   * At most one router is visible: the old one when oldRouter is set, otherwise the new one, and
   * neither when show is false. The visible router gets the listener plus either the map number or
   * the mirror flag, and is returned. When none is shown, null is returned.
   */
  public View showRouting(boolean show, boolean oldRouter, boolean mirrorView, int mapNumber, OnClickListener onClickListener) {

    boolean showNewRouter = !oldRouter && show;
    boolean showOldRouter = oldRouter && show;

    retPathOldRoutingView.setVisibility(showOldRouter ? VISIBLE : GONE);
    retPathRoutingView.setVisibility(showNewRouter ? VISIBLE : GONE);

    RelativeLayout relativeLayout = (showNewRouter ? retPathRoutingView : showOldRouter ? retPathOldRoutingView : null);

    if (showNewRouter) {
      retPathRoutingView.setOnClickListener(onClickListener);
      retPathRoutingView.setMapNumberToUse(mapNumber);
    } else if (showOldRouter) {
      retPathOldRoutingView.setOnClickListener(onClickListener);
      retPathOldRoutingView.setMirrorView(mirrorView);
    }

    return relativeLayout;
  }

  public void setMirrorView(boolean isMirror) {

    mMirrorView = isMirror;
    // Mirroring anchors the three adjusters to the right instead of the left. setFocus runs again
    // so the image placement picks up the new mirror flag.
    ingressOffsetAdjustmentView.setAlignment(isMirror ? ConnectionView.Align.RIGHT : ConnectionView.Align.LEFT);
    ingressSelectionAdjustmentView.setAlignment(isMirror ? ConnectionView.Align.RIGHT : ConnectionView.Align.LEFT);
    ingressSliderAdjustmentView.setAlignment(isMirror ? ConnectionView.Align.RIGHT : ConnectionView.Align.LEFT);
    retPluginView.setMirrorView(isMirror);

    setFocus(mOnFocus);
  }

  public void setCenterWhenUnfocused(boolean centerWhenUnfocused) {
    mCenterWhenUnfocused = centerWhenUnfocused;
    setFocus(mOnFocus);
  }
}
