/*
 * Renders a toggle element as a SwitchCompat whose selected flag comes from the definition's
 * "selected" key, then the bound data value, then (when requested) the per-page cached value, each
 * overriding the one before. render builds the widget, tints its thumb, attaches a
 * SwitchClickListener and wraps the widget in a TouchHandler. onBind, applyLayout and the other
 * widget casts therefore need render to have run first. Clicks go through the listener, which
 * caches the flag and fires "CLICK" via handleClick.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;

public class SwitchInput extends UiElement
{
  protected String valueBinding;
  private UiElement owner = this;

  private int tintColor = -3092270;

  public SwitchInput(JsonData definition, UiElement parent) {
    super(definition, parent);

    loadSelected();
  }

  // Lets the click listener reach the private click tracking.
  static void handleClick(SwitchInput switchInput, View view) {
    switchInput.trackClick(view);
  }

  /**
   * ColorStateList picks the first state row the widget matches, so the empty last row is the
   * fallback; tintColor covers the first and last rows and the theme color the middle one.
   */
  private void applyThumbTint(SwitchCompat switchCompat) {
    int[][] states = {
      { -16842910 }, 
      { 16842912 }, 
      new int[0] };

    int[] colors = { 
      this.tintColor, 
      ThemeColors.getThemeColor(), 
      this.tintColor };

    ColorStateList colorStateList = new ColorStateList(states, colors);

    switchCompat.setThumbTintList(colorStateList);
  }

  /**
   * Applies only when withPreviousState is "true" in any case and a value was cached. A cached
   * value other than "true" parses as false.
   */
  private void restorePreviousState(JsonData data) {
    if ((data != null) && (data.hasKey("withPreviousState")) && (data.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")))
    {
      String value = UiElement.getCachedValue(getPage().getName(), this.instanceId, getName());

      if (!TextUtils.isEmpty(value)) {
        this.selected = Boolean.parseBoolean(value);

        setSelected(this.selected);
      }
    }
  }

  private void loadSelected() {
    this.selected = getDefinition().getBooleanOrDefault("selected", false);

    setSelected(this.selected);
  }

  private void trackClick(View view) {
    ActionHelper.dispatchEvent(this.owner, "CLICK", getActivity(), view);
  }

  @Override
  public View render(CcmdActivity activity, JsonData data)
  {
    setActivity(activity);

    // Resets the flag to the definition default before refreshValue and restorePreviousState may
    // override it, so a re-render starts from the definition.
    loadSelected();

    SwitchCompat switchWidget = new SwitchCompat(activity);

    switchWidget.setBackground(null);

    applyThumbTint(switchWidget);

    switchWidget.setOnClickListener(new SwitchClickListener(this));

    refreshValue();

    setTags(switchWidget, this.valueBinding);

    this.viewHolder = new TouchHandler(switchWidget, this);

    // Runs after refreshValue, so a cached value wins over the bound one.
    restorePreviousState(data);

    runActions(data);

    return this.viewHolder.getView();
  }

  @Override
  public void refreshValue()
  {
    super.refreshValue();

    // An empty bound value leaves the flag unchanged; any text other than "true" in any case makes
    // it false.
    if (!TextUtils.isEmpty(getBinding())) {
      String value = DataManager.getInstance().getValue(ViewUtils2.replaceIndexedPath(getAnalyticsTag(), getBinding()));

      if (!TextUtils.isEmpty(value)) {
        this.selected = Boolean.parseBoolean(value);
      }
    }

    // The value found at the actionParam path becomes the tag value set on the widget in render
    // and onBind.
    if (!TextUtils.isEmpty(this.actionParam)) {
      String value = DataManager.getInstance().getValue(ViewUtils2.replaceIndexedPath(getAnalyticsTag(), this.actionParam));

      if (!TextUtils.isEmpty(value))
        this.valueBinding = value;
    }
  }

  @Override
  public void onDefined(JsonData args)
  {
    if ((this.viewHolder != null) && (this.viewHolder.getView() != null)) {
      // Only the widget's checked state changes here; the selected flag keeps its value.
      boolean value = args.getBoolean("value");

      ((SwitchCompat)this.viewHolder.getView()).setChecked(value);
    }
  }

  @Override
  public void onBind() {
    SwitchCompat switchWidget = (SwitchCompat)this.viewHolder.getView();

    switchWidget.setBackground(null);

    switchWidget.setChecked(this.selected);

    setTags(switchWidget, this.valueBinding);

    cacheNodeValue(getPage().getName(), this.instanceId, getName(), Boolean.toString(this.selected));
  }

  @Override
  protected void applyLayout(View view)
  {
    super.applyLayout(view);

    ((SwitchCompat)this.viewHolder.getView()).setEnabled(this.enabled);
  }

  @Override
  public void onDetach() {
    // Unchecks the widget only; the selected flag and the cache keep their values.
    if ((this.viewHolder != null) && (this.viewHolder.getView() != null))
      ((SwitchCompat)this.viewHolder.getView()).setChecked(false);
  }

  @Override
  public void setSelected(boolean selected)
  {
    // Mirrors the flag as text under "selected", e.g. true stored as "true".
    this.selected = selected;

    putValue("selected", Boolean.toString(this.selected));
  }
}
