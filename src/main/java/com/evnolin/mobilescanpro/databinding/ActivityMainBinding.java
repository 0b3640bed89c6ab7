/*
 * Maps the views of the activity_main layout to typed, final fields, so callers can reach each one
 * without doing their own id lookups. Control runs from inflate to bind to the private
 * constructor. inflate builds the view tree from R.layout.activity_main and can attach it to a
 * parent. bind then searches that tree for every required id in a fixed order, and the constructor
 * stores what bind found. A single failed lookup stops bind before any binding exists and raises a
 * NullPointerException naming the first absent id, so no binding is ever built partly. After
 * construction the fields never change, and getRoot returns the ConstraintLayout that bind was
 * given.
 */
package com.evnolin.mobilescanpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnolin.mobilescanpro.R;

/**
 * Implements ViewBinding, whose one contract is getRoot. Because the constructor is private,
 * instances can only come from bind, either called directly or reached through inflate. The class
 * is final, so no subclass can add another way to build one.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as ConstraintLayout because bind casts the view it receives to that
   * type before construction. Callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is final and set exactly once by the constructor. bind passes a
   * reference it has already checked for null for each one, so callers can use these fields
   * without null checks for the life of the binding.
   */
  @NonNull
  public final ProgressBar bottomProgressbar;

  /**
   * buildMenu is a LinearLayout field, like calibMenu, exportMenu, scanMenu, settingMenu and
   * topMenu. bind also finds many other views by their own ids and exposes them as separate
   * fields, so a caller reaches each of them directly rather than by walking a container.
   */
  @NonNull
  public final LinearLayout buildMenu;

  @NonNull
  public final TextView buildMenuAdvanced;

  @NonNull
  public final TextView buildMenuBuild;

  /**
   * Seek bars and TextView fields with matching names, such as buildMenuCutBottomValue, are
   * separate lookups. The binding stores no link or listener between a seek bar and any text view,
   * so keeping them in step is left to whatever code uses the binding.
   */
  @NonNull
  public final SeekBar buildMenuCutBottom;

  @NonNull
  public final TextView buildMenuCutBottomValue;

  @NonNull
  public final SeekBar buildMenuCutDiameter;

  @NonNull
  public final TextView buildMenuCutDiameterValue;

  @NonNull
  public final TextView buildMenuCutOff;

  @NonNull
  public final TextView buildMenuCutOn;

  @NonNull
  public final SeekBar buildMenuCutTop;

  @NonNull
  public final TextView buildMenuCutTopValue;

  /**
   * The four fineness views are independent TextView fields with the ids build_menu_fineness_0 to
   * build_menu_fineness_3. There is no array over them here, so code that treats them as a group
   * has to list all four itself.
   */
  @NonNull
  public final TextView buildMenuFineness0;

  @NonNull
  public final TextView buildMenuFineness1;

  @NonNull
  public final TextView buildMenuFineness2;

  @NonNull
  public final TextView buildMenuFineness3;

  @NonNull
  public final LinearLayout buildMenuLayoutBottom;

  @NonNull
  public final LinearLayout buildMenuLayoutCut;

  @NonNull
  public final LinearLayout buildMenuLayoutDiameter;

  @NonNull
  public final LinearLayout buildMenuLayoutFineness;

  @NonNull
  public final LinearLayout buildMenuLayoutTop;

  @NonNull
  public final TextView buildMenuPoints;

  @NonNull
  public final TextView buildMenuQuit;

  @NonNull
  public final LinearLayout calibMenu;

  @NonNull
  public final TextView calibMenuAdvanced;

  @NonNull
  public final TextView calibMenuCalib;

  @NonNull
  public final TextView calibMenuFhd;

  @NonNull
  public final TextView calibMenuHd;

  @NonNull
  public final LinearLayout calibMenuLayoutOffset;

  @NonNull
  public final LinearLayout calibMenuLayoutSpeed;

  @NonNull
  public final LinearLayout calibMenuLayoutUseSpeed;

  @NonNull
  public final TextView calibMenuLd;

  @NonNull
  public final TextView calibMenuNext;

  @NonNull
  public final SeekBar calibMenuOffset;

  @NonNull
  public final TextView calibMenuOffsetValue;

  @NonNull
  public final TextView calibMenuQuit;

  /**
   * calibMenuRatio15 takes its name from the id calib_menu_ratio_15 and sits beside Ratio1,
   * Ratio2, Ratio3 and Ratio4. Like every field here, it holds only the view found under that id.
   */
  @NonNull
  public final TextView calibMenuRatio1;

  @NonNull
  public final TextView calibMenuRatio15;

  @NonNull
  public final TextView calibMenuRatio2;

  @NonNull
  public final TextView calibMenuRatio3;

  @NonNull
  public final TextView calibMenuRatio4;

  @NonNull
  public final SeekBar calibMenuSpeed;

  @NonNull
  public final TextView calibMenuSpeedValue;

  @NonNull
  public final TextView calibMenuUseSpeedOff;

  @NonNull
  public final TextView calibMenuUseSpeedOn;

  @NonNull
  public final TextView centerInfo;

  @NonNull
  public final LinearLayout exportMenu;

  @NonNull
  public final TextView exportMenuExport;

  @NonNull
  public final TextView exportMenuHost;

  /**
   * exportMenuIp and exportMenuPort, like settingMenuIp and settingMenuPort, are typed EditText
   * rather than TextView. If the layout declared a plain TextView under one of these ids, bind
   * would fail with a ClassCastException at that lookup instead of taking the missing-view path.
   */
  @NonNull
  public final EditText exportMenuIp;

  @NonNull
  public final LinearLayout exportMenuLayoutFineness;

  @NonNull
  public final TextView exportMenuObj;

  @NonNull
  public final TextView exportMenuPly;

  @NonNull
  public final EditText exportMenuPort;

  @NonNull
  public final TextView exportMenuQuit;

  @NonNull
  public final TextView exportMenuStl;

  /**
   * mainContent is the only FrameLayout field. bind requires a FrameLayout, or a subclass of it,
   * under main_content.
   */
  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView mainTips;

  /**
   * menuFrame is a ConstraintLayout found below the root, so it is a separate view from rootView
   * even though both have the same type. getRoot returns the outer view, never this field.
   */
  @NonNull
  public final ConstraintLayout menuFrame;

  @NonNull
  public final LinearLayout popupInfo;

  @NonNull
  public final TextView popupInfoCancel;

  @NonNull
  public final TextView popupInfoConfirm;

  @NonNull
  public final TextView popupInfoText;

  @NonNull
  public final LinearLayout scanMenu;

  @NonNull
  public final TextView scanMenuAdvanced;

  @NonNull
  public final TextView scanMenuBoth;

  @NonNull
  public final SeekBar scanMenuBrightness;

  @NonNull
  public final TextView scanMenuBrightnessValue;

  @NonNull
  public final SeekBar scanMenuExposure;

  @NonNull
  public final TextView scanMenuExposureValue;

  @NonNull
  public final LinearLayout scanMenuLayoutBrightness;

  @NonNull
  public final LinearLayout scanMenuLayoutExposure;

  @NonNull
  public final LinearLayout scanMenuLayoutSharpness;

  @NonNull
  public final LinearLayout scanMenuLayoutSize;

  @NonNull
  public final LinearLayout scanMenuLayoutUseBrightness;

  @NonNull
  public final TextView scanMenuLeft;

  @NonNull
  public final TextView scanMenuLightOff;

  @NonNull
  public final TextView scanMenuLightOn;

  @NonNull
  public final TextView scanMenuQuit;

  @NonNull
  public final TextView scanMenuRight;

  @NonNull
  public final SeekBar scanMenuSharpness;

  @NonNull
  public final TextView scanMenuSharpnessValue;

  @NonNull
  public final SeekBar scanMenuSize;

  @NonNull
  public final TextView scanMenuSizeValue;

  @NonNull
  public final TextView scanMenuStart;

  @NonNull
  public final TextView scanMenuUseBrightnessOff;

  @NonNull
  public final TextView scanMenuUseBrightnessOn;

  @NonNull
  public final LinearLayout settingMenu;

  @NonNull
  public final TextView settingMenuAbout;

  @NonNull
  public final TextView settingMenuHost;

  @NonNull
  public final EditText settingMenuIp;

  @NonNull
  public final EditText settingMenuPort;

  @NonNull
  public final TextView settingMenuQuit;

  @NonNull
  public final TextView settingMenuUpdate;

  @NonNull
  public final TextView settingMenuVersion;

  @NonNull
  public final TextView topCenterInfo;

  @NonNull
  public final TextView topLeftInfo;

  @NonNull
  public final LinearLayout topMenu;

  @NonNull
  public final TextView topMenuQuit;

  @NonNull
  public final TextView topMenuScan;

  @NonNull
  public final TextView topMenuSetting;

  @NonNull
  public final TextView topRightInfo;

  /**
   * Private, so bind is its only caller. Most parameters share a type, mostly TextView, so
   * swapping two arguments in bind's final call would still compile and silently bind the wrong
   * views. The parameter order here and the argument order at the end of bind must always be
   * changed together.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar bottomProgressbar, @NonNull LinearLayout buildMenu,
      @NonNull TextView buildMenuAdvanced, @NonNull TextView buildMenuBuild,
      @NonNull SeekBar buildMenuCutBottom, @NonNull TextView buildMenuCutBottomValue,
      @NonNull SeekBar buildMenuCutDiameter, @NonNull TextView buildMenuCutDiameterValue,
      @NonNull TextView buildMenuCutOff, @NonNull TextView buildMenuCutOn,
      @NonNull SeekBar buildMenuCutTop, @NonNull TextView buildMenuCutTopValue,
      @NonNull TextView buildMenuFineness0, @NonNull TextView buildMenuFineness1,
      @NonNull TextView buildMenuFineness2, @NonNull TextView buildMenuFineness3,
      @NonNull LinearLayout buildMenuLayoutBottom, @NonNull LinearLayout buildMenuLayoutCut,
      @NonNull LinearLayout buildMenuLayoutDiameter, @NonNull LinearLayout buildMenuLayoutFineness,
      @NonNull LinearLayout buildMenuLayoutTop, @NonNull TextView buildMenuPoints,
      @NonNull TextView buildMenuQuit, @NonNull LinearLayout calibMenu,
      @NonNull TextView calibMenuAdvanced, @NonNull TextView calibMenuCalib,
      @NonNull TextView calibMenuFhd, @NonNull TextView calibMenuHd,
      @NonNull LinearLayout calibMenuLayoutOffset, @NonNull LinearLayout calibMenuLayoutSpeed,
      @NonNull LinearLayout calibMenuLayoutUseSpeed, @NonNull TextView calibMenuLd,
      @NonNull TextView calibMenuNext, @NonNull SeekBar calibMenuOffset,
      @NonNull TextView calibMenuOffsetValue, @NonNull TextView calibMenuQuit,
      @NonNull TextView calibMenuRatio1, @NonNull TextView calibMenuRatio15,
      @NonNull TextView calibMenuRatio2, @NonNull TextView calibMenuRatio3,
      @NonNull TextView calibMenuRatio4, @NonNull SeekBar calibMenuSpeed,
      @NonNull TextView calibMenuSpeedValue, @NonNull TextView calibMenuUseSpeedOff,
      @NonNull TextView calibMenuUseSpeedOn, @NonNull TextView centerInfo,
      @NonNull LinearLayout exportMenu, @NonNull TextView exportMenuExport,
      @NonNull TextView exportMenuHost, @NonNull EditText exportMenuIp,
      @NonNull LinearLayout exportMenuLayoutFineness, @NonNull TextView exportMenuObj,
      @NonNull TextView exportMenuPly, @NonNull EditText exportMenuPort,
      @NonNull TextView exportMenuQuit, @NonNull TextView exportMenuStl,
      @NonNull FrameLayout mainContent, @NonNull TextView mainTips,
      @NonNull ConstraintLayout menuFrame, @NonNull LinearLayout popupInfo,
      @NonNull TextView popupInfoCancel, @NonNull TextView popupInfoConfirm,
      @NonNull TextView popupInfoText, @NonNull LinearLayout scanMenu,
      @NonNull TextView scanMenuAdvanced, @NonNull TextView scanMenuBoth,
      @NonNull SeekBar scanMenuBrightness, @NonNull TextView scanMenuBrightnessValue,
      @NonNull SeekBar scanMenuExposure, @NonNull TextView scanMenuExposureValue,
      @NonNull LinearLayout scanMenuLayoutBrightness, @NonNull LinearLayout scanMenuLayoutExposure,
      @NonNull LinearLayout scanMenuLayoutSharpness, @NonNull LinearLayout scanMenuLayoutSize,
      @NonNull LinearLayout scanMenuLayoutUseBrightness, @NonNull TextView scanMenuLeft,
      @NonNull TextView scanMenuLightOff, @NonNull TextView scanMenuLightOn,
      @NonNull TextView scanMenuQuit, @NonNull TextView scanMenuRight,
      @NonNull SeekBar scanMenuSharpness, @NonNull TextView scanMenuSharpnessValue,
      @NonNull SeekBar scanMenuSize, @NonNull TextView scanMenuSizeValue,
      @NonNull TextView scanMenuStart, @NonNull TextView scanMenuUseBrightnessOff,
      @NonNull TextView scanMenuUseBrightnessOn, @NonNull LinearLayout settingMenu,
      @NonNull TextView settingMenuAbout, @NonNull TextView settingMenuHost,
      @NonNull EditText settingMenuIp, @NonNull EditText settingMenuPort,
      @NonNull TextView settingMenuQuit, @NonNull TextView settingMenuUpdate,
      @NonNull TextView settingMenuVersion, @NonNull TextView topCenterInfo,
      @NonNull TextView topLeftInfo, @NonNull LinearLayout topMenu, @NonNull TextView topMenuQuit,
      @NonNull TextView topMenuScan, @NonNull TextView topMenuSetting,
      @NonNull TextView topRightInfo) {
    // Plain field copies with no checks. The non-null guarantee rests entirely on bind having
    // checked each lookup before calling this constructor.
    this.rootView = rootView;
    this.bottomProgressbar = bottomProgressbar;
    this.buildMenu = buildMenu;
    this.buildMenuAdvanced = buildMenuAdvanced;
    this.buildMenuBuild = buildMenuBuild;
    this.buildMenuCutBottom = buildMenuCutBottom;
    this.buildMenuCutBottomValue = buildMenuCutBottomValue;
    this.buildMenuCutDiameter = buildMenuCutDiameter;
    this.buildMenuCutDiameterValue = buildMenuCutDiameterValue;
    this.buildMenuCutOff = buildMenuCutOff;
    this.buildMenuCutOn = buildMenuCutOn;
    this.buildMenuCutTop = buildMenuCutTop;
    this.buildMenuCutTopValue = buildMenuCutTopValue;
    this.buildMenuFineness0 = buildMenuFineness0;
    this.buildMenuFineness1 = buildMenuFineness1;
    this.buildMenuFineness2 = buildMenuFineness2;
    this.buildMenuFineness3 = buildMenuFineness3;
    this.buildMenuLayoutBottom = buildMenuLayoutBottom;
    this.buildMenuLayoutCut = buildMenuLayoutCut;
    this.buildMenuLayoutDiameter = buildMenuLayoutDiameter;
    this.buildMenuLayoutFineness = buildMenuLayoutFineness;
    this.buildMenuLayoutTop = buildMenuLayoutTop;
    this.buildMenuPoints = buildMenuPoints;
    this.buildMenuQuit = buildMenuQuit;
    this.calibMenu = calibMenu;
    this.calibMenuAdvanced = calibMenuAdvanced;
    this.calibMenuCalib = calibMenuCalib;
    this.calibMenuFhd = calibMenuFhd;
    this.calibMenuHd = calibMenuHd;
    this.calibMenuLayoutOffset = calibMenuLayoutOffset;
    this.calibMenuLayoutSpeed = calibMenuLayoutSpeed;
    this.calibMenuLayoutUseSpeed = calibMenuLayoutUseSpeed;
    this.calibMenuLd = calibMenuLd;
    this.calibMenuNext = calibMenuNext;
    this.calibMenuOffset = calibMenuOffset;
    this.calibMenuOffsetValue = calibMenuOffsetValue;
    this.calibMenuQuit = calibMenuQuit;
    this.calibMenuRatio1 = calibMenuRatio1;
    this.calibMenuRatio15 = calibMenuRatio15;
    this.calibMenuRatio2 = calibMenuRatio2;
    this.calibMenuRatio3 = calibMenuRatio3;
    this.calibMenuRatio4 = calibMenuRatio4;
    this.calibMenuSpeed = calibMenuSpeed;
    this.calibMenuSpeedValue = calibMenuSpeedValue;
    this.calibMenuUseSpeedOff = calibMenuUseSpeedOff;
    this.calibMenuUseSpeedOn = calibMenuUseSpeedOn;
    this.centerInfo = centerInfo;
    this.exportMenu = exportMenu;
    this.exportMenuExport = exportMenuExport;
    this.exportMenuHost = exportMenuHost;
    this.exportMenuIp = exportMenuIp;
    this.exportMenuLayoutFineness = exportMenuLayoutFineness;
    this.exportMenuObj = exportMenuObj;
    this.exportMenuPly = exportMenuPly;
    this.exportMenuPort = exportMenuPort;
    this.exportMenuQuit = exportMenuQuit;
    this.exportMenuStl = exportMenuStl;
    this.mainContent = mainContent;
    this.mainTips = mainTips;
    this.menuFrame = menuFrame;
    this.popupInfo = popupInfo;
    this.popupInfoCancel = popupInfoCancel;
    this.popupInfoConfirm = popupInfoConfirm;
    this.popupInfoText = popupInfoText;
    this.scanMenu = scanMenu;
    this.scanMenuAdvanced = scanMenuAdvanced;
    this.scanMenuBoth = scanMenuBoth;
    this.scanMenuBrightness = scanMenuBrightness;
    this.scanMenuBrightnessValue = scanMenuBrightnessValue;
    this.scanMenuExposure = scanMenuExposure;
    this.scanMenuExposureValue = scanMenuExposureValue;
    this.scanMenuLayoutBrightness = scanMenuLayoutBrightness;
    this.scanMenuLayoutExposure = scanMenuLayoutExposure;
    this.scanMenuLayoutSharpness = scanMenuLayoutSharpness;
    this.scanMenuLayoutSize = scanMenuLayoutSize;
    this.scanMenuLayoutUseBrightness = scanMenuLayoutUseBrightness;
    this.scanMenuLeft = scanMenuLeft;
    this.scanMenuLightOff = scanMenuLightOff;
    this.scanMenuLightOn = scanMenuLightOn;
    this.scanMenuQuit = scanMenuQuit;
    this.scanMenuRight = scanMenuRight;
    this.scanMenuSharpness = scanMenuSharpness;
    this.scanMenuSharpnessValue = scanMenuSharpnessValue;
    this.scanMenuSize = scanMenuSize;
    this.scanMenuSizeValue = scanMenuSizeValue;
    this.scanMenuStart = scanMenuStart;
    this.scanMenuUseBrightnessOff = scanMenuUseBrightnessOff;
    this.scanMenuUseBrightnessOn = scanMenuUseBrightnessOn;
    this.settingMenu = settingMenu;
    this.settingMenuAbout = settingMenuAbout;
    this.settingMenuHost = settingMenuHost;
    this.settingMenuIp = settingMenuIp;
    this.settingMenuPort = settingMenuPort;
    this.settingMenuQuit = settingMenuQuit;
    this.settingMenuUpdate = settingMenuUpdate;
    this.settingMenuVersion = settingMenuVersion;
    this.topCenterInfo = topCenterInfo;
    this.topLeftInfo = topLeftInfo;
    this.topMenu = topMenu;
    this.topMenuQuit = topMenuQuit;
    this.topMenuScan = topMenuScan;
    this.topMenuSetting = topMenuSetting;
    this.topRightInfo = topRightInfo;
  }

  /**
   * Returns the same view object that was handed to the constructor, never a new inflation, so
   * repeated calls give the same view. That view can be passed to setContentView or added to a
   * parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for the case with no parent and no attachment. The returned root is detached, so the
   * caller has to place getRoot into a window or view hierarchy itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The false is needed here. With a null parent there is nothing to attach to, and true would
    // make the three-argument form call addView on null.
    return inflate(inflater, null, false);
  }

  /**
   * Works with or without a parent. When attachToParent is true, parent must not be null, because
   * addView is then called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asked for attachment. With true,
    // LayoutInflater returns the parent instead of the layout's own root, and bind would then
    // search and cast the wrong view. Passing parent still lets the inflater build layout
    // parameters that suit that parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attachment is done by hand after inflation. This gives the same end result as inflating with
    // attachToRoot true, while root keeps pointing at the inflated layout itself.
    if (attachToParent) {
      // addView keeps the layout parameters the inflater already set on root against this same
      // parent, so the root fits that parent's layout type.
      parent.addView(root);
    }
    // bind runs after any attachment. Its lookups search only below root, so whether root is
    // attached does not change what bind finds.
    return bind(root);
  }

  /**
   * Builds a binding over an existing view tree, for example one inflated elsewhere. It throws
   * NullPointerException if any required id is not found below rootView. It throws
   * ClassCastException if a view it finds has a type other than its field's, because the generic
   * result of findChildViewById is cast on assignment. It also throws ClassCastException if
   * rootView itself is not a ConstraintLayout.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labelled block lets every failed lookup leave with one break to the shared error path
    // after the block. The success path returns from inside the block, and because the return is
    // its last statement, control can never fall out of the block normally.
    missingId: {
      // id is set before each lookup, not after, so that it already holds the failing id when a
      // null check breaks out. Example: if bottom_progressbar is present but build_menu is not, id
      // is R.id.build_menu at the break, and the thrown message names build_menu.
      id = R.id.bottom_progressbar;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when rootView is not a ViewGroup. A null here skips every
      // remaining lookup.
      ProgressBar bottomProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomProgressbar == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of id name. When several views are missing, only the
      // first one in this order is reported, and fixing it can reveal the next one on the
      // following run.
      id = R.id.build_menu;
      LinearLayout buildMenu = ViewBindings.findChildViewById(rootView, id);
      if (buildMenu == null) {
        break missingId;
      }

      id = R.id.build_menu_advanced;
      TextView buildMenuAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuAdvanced == null) {
        break missingId;
      }

      id = R.id.build_menu_build;
      TextView buildMenuBuild = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuBuild == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_bottom;
      SeekBar buildMenuCutBottom = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutBottom == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_bottom_value;
      TextView buildMenuCutBottomValue = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutBottomValue == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_diameter;
      SeekBar buildMenuCutDiameter = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutDiameter == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_diameter_value;
      TextView buildMenuCutDiameterValue = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutDiameterValue == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_off;
      TextView buildMenuCutOff = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutOff == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_on;
      TextView buildMenuCutOn = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutOn == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_top;
      SeekBar buildMenuCutTop = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutTop == null) {
        break missingId;
      }

      id = R.id.build_menu_cut_top_value;
      TextView buildMenuCutTopValue = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuCutTopValue == null) {
        break missingId;
      }

      id = R.id.build_menu_fineness_0;
      TextView buildMenuFineness0 = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuFineness0 == null) {
        break missingId;
      }

      id = R.id.build_menu_fineness_1;
      TextView buildMenuFineness1 = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuFineness1 == null) {
        break missingId;
      }

      id = R.id.build_menu_fineness_2;
      TextView buildMenuFineness2 = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuFineness2 == null) {
        break missingId;
      }

      id = R.id.build_menu_fineness_3;
      TextView buildMenuFineness3 = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuFineness3 == null) {
        break missingId;
      }

      // The layout_* ids, such as build_menu_layout_bottom, are bound as LinearLayout fields and
      // found by id like the rest. bind does not check how they nest with the other views it
      // finds.
      id = R.id.build_menu_layout_bottom;
      LinearLayout buildMenuLayoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuLayoutBottom == null) {
        break missingId;
      }

      id = R.id.build_menu_layout_cut;
      LinearLayout buildMenuLayoutCut = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuLayoutCut == null) {
        break missingId;
      }

      id = R.id.build_menu_layout_diameter;
      LinearLayout buildMenuLayoutDiameter = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuLayoutDiameter == null) {
        break missingId;
      }

      id = R.id.build_menu_layout_fineness;
      LinearLayout buildMenuLayoutFineness = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuLayoutFineness == null) {
        break missingId;
      }

      id = R.id.build_menu_layout_top;
      LinearLayout buildMenuLayoutTop = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuLayoutTop == null) {
        break missingId;
      }

      id = R.id.build_menu_points;
      TextView buildMenuPoints = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuPoints == null) {
        break missingId;
      }

      id = R.id.build_menu_quit;
      TextView buildMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (buildMenuQuit == null) {
        break missingId;
      }

      // calib_menu is looked up before the calib views only because of the alphabetical order.
      // Nothing in bind needs a container found before other views, since every lookup starts from
      // rootView, not from any container.
      id = R.id.calib_menu;
      LinearLayout calibMenu = ViewBindings.findChildViewById(rootView, id);
      if (calibMenu == null) {
        break missingId;
      }

      id = R.id.calib_menu_advanced;
      TextView calibMenuAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuAdvanced == null) {
        break missingId;
      }

      id = R.id.calib_menu_calib;
      TextView calibMenuCalib = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuCalib == null) {
        break missingId;
      }

      id = R.id.calib_menu_fhd;
      TextView calibMenuFhd = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuFhd == null) {
        break missingId;
      }

      id = R.id.calib_menu_hd;
      TextView calibMenuHd = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuHd == null) {
        break missingId;
      }

      id = R.id.calib_menu_layout_offset;
      LinearLayout calibMenuLayoutOffset = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuLayoutOffset == null) {
        break missingId;
      }

      id = R.id.calib_menu_layout_speed;
      LinearLayout calibMenuLayoutSpeed = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuLayoutSpeed == null) {
        break missingId;
      }

      id = R.id.calib_menu_layout_use_speed;
      LinearLayout calibMenuLayoutUseSpeed = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuLayoutUseSpeed == null) {
        break missingId;
      }

      id = R.id.calib_menu_ld;
      TextView calibMenuLd = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuLd == null) {
        break missingId;
      }

      id = R.id.calib_menu_next;
      TextView calibMenuNext = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuNext == null) {
        break missingId;
      }

      id = R.id.calib_menu_offset;
      SeekBar calibMenuOffset = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuOffset == null) {
        break missingId;
      }

      id = R.id.calib_menu_offset_value;
      TextView calibMenuOffsetValue = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuOffsetValue == null) {
        break missingId;
      }

      id = R.id.calib_menu_quit;
      TextView calibMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuQuit == null) {
        break missingId;
      }

      id = R.id.calib_menu_ratio_1;
      TextView calibMenuRatio1 = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuRatio1 == null) {
        break missingId;
      }

      // calib_menu_ratio_15 comes before calib_menu_ratio_2 because names are ordered as text, so
      // "15" sorts ahead of "2". This matters when predicting which missing id gets reported
      // first.
      id = R.id.calib_menu_ratio_15;
      TextView calibMenuRatio15 = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuRatio15 == null) {
        break missingId;
      }

      id = R.id.calib_menu_ratio_2;
      TextView calibMenuRatio2 = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuRatio2 == null) {
        break missingId;
      }

      id = R.id.calib_menu_ratio_3;
      TextView calibMenuRatio3 = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuRatio3 == null) {
        break missingId;
      }

      id = R.id.calib_menu_ratio_4;
      TextView calibMenuRatio4 = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuRatio4 == null) {
        break missingId;
      }

      // The SeekBar found here is stored as is. Its range and current progress come from the
      // layout and are neither read nor set by the binding.
      id = R.id.calib_menu_speed;
      SeekBar calibMenuSpeed = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuSpeed == null) {
        break missingId;
      }

      id = R.id.calib_menu_speed_value;
      TextView calibMenuSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuSpeedValue == null) {
        break missingId;
      }

      id = R.id.calib_menu_use_speed_off;
      TextView calibMenuUseSpeedOff = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuUseSpeedOff == null) {
        break missingId;
      }

      id = R.id.calib_menu_use_speed_on;
      TextView calibMenuUseSpeedOn = ViewBindings.findChildViewById(rootView, id);
      if (calibMenuUseSpeedOn == null) {
        break missingId;
      }

      id = R.id.center_info;
      TextView centerInfo = ViewBindings.findChildViewById(rootView, id);
      if (centerInfo == null) {
        break missingId;
      }

      id = R.id.export_menu;
      LinearLayout exportMenu = ViewBindings.findChildViewById(rootView, id);
      if (exportMenu == null) {
        break missingId;
      }

      id = R.id.export_menu_export;
      TextView exportMenuExport = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuExport == null) {
        break missingId;
      }

      id = R.id.export_menu_host;
      TextView exportMenuHost = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuHost == null) {
        break missingId;
      }

      id = R.id.export_menu_ip;
      EditText exportMenuIp = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuIp == null) {
        break missingId;
      }

      id = R.id.export_menu_layout_fineness;
      LinearLayout exportMenuLayoutFineness = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuLayoutFineness == null) {
        break missingId;
      }

      id = R.id.export_menu_obj;
      TextView exportMenuObj = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuObj == null) {
        break missingId;
      }

      id = R.id.export_menu_ply;
      TextView exportMenuPly = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuPly == null) {
        break missingId;
      }

      id = R.id.export_menu_port;
      EditText exportMenuPort = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuPort == null) {
        break missingId;
      }

      id = R.id.export_menu_quit;
      TextView exportMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuQuit == null) {
        break missingId;
      }

      id = R.id.export_menu_stl;
      TextView exportMenuStl = ViewBindings.findChildViewById(rootView, id);
      if (exportMenuStl == null) {
        break missingId;
      }

      id = R.id.main_content;
      FrameLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.main_tips;
      TextView mainTips = ViewBindings.findChildViewById(rootView, id);
      if (mainTips == null) {
        break missingId;
      }

      // If two views below the root share an id, the search returns the first match it meets while
      // going through the root's children in order, and only that view is bound. The other can
      // then be reached only by searching the tree directly.
      id = R.id.menu_frame;
      ConstraintLayout menuFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuFrame == null) {
        break missingId;
      }

      // The popup text, confirm and cancel views are bound one by one. The binding sets no text,
      // visibility or click handling on them, so their starting state is whatever the layout
      // declares.
      id = R.id.popup_info;
      LinearLayout popupInfo = ViewBindings.findChildViewById(rootView, id);
      if (popupInfo == null) {
        break missingId;
      }

      id = R.id.popup_info_cancel;
      TextView popupInfoCancel = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoCancel == null) {
        break missingId;
      }

      id = R.id.popup_info_confirm;
      TextView popupInfoConfirm = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConfirm == null) {
        break missingId;
      }

      id = R.id.popup_info_text;
      TextView popupInfoText = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoText == null) {
        break missingId;
      }

      // Adding or removing a view here needs matching changes in the field list, the constructor's
      // parameters, the constructor body and the final argument list. Otherwise the class will not
      // compile, or views will land in the wrong fields.
      id = R.id.scan_menu;
      LinearLayout scanMenu = ViewBindings.findChildViewById(rootView, id);
      if (scanMenu == null) {
        break missingId;
      }

      id = R.id.scan_menu_advanced;
      TextView scanMenuAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuAdvanced == null) {
        break missingId;
      }

      id = R.id.scan_menu_both;
      TextView scanMenuBoth = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuBoth == null) {
        break missingId;
      }

      id = R.id.scan_menu_brightness;
      SeekBar scanMenuBrightness = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuBrightness == null) {
        break missingId;
      }

      id = R.id.scan_menu_brightness_value;
      TextView scanMenuBrightnessValue = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuBrightnessValue == null) {
        break missingId;
      }

      id = R.id.scan_menu_exposure;
      SeekBar scanMenuExposure = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuExposure == null) {
        break missingId;
      }

      id = R.id.scan_menu_exposure_value;
      TextView scanMenuExposureValue = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuExposureValue == null) {
        break missingId;
      }

      id = R.id.scan_menu_layout_brightness;
      LinearLayout scanMenuLayoutBrightness = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLayoutBrightness == null) {
        break missingId;
      }

      id = R.id.scan_menu_layout_exposure;
      LinearLayout scanMenuLayoutExposure = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLayoutExposure == null) {
        break missingId;
      }

      id = R.id.scan_menu_layout_sharpness;
      LinearLayout scanMenuLayoutSharpness = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLayoutSharpness == null) {
        break missingId;
      }

      id = R.id.scan_menu_layout_size;
      LinearLayout scanMenuLayoutSize = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLayoutSize == null) {
        break missingId;
      }

      id = R.id.scan_menu_layout_use_brightness;
      LinearLayout scanMenuLayoutUseBrightness = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLayoutUseBrightness == null) {
        break missingId;
      }

      id = R.id.scan_menu_left;
      TextView scanMenuLeft = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLeft == null) {
        break missingId;
      }

      id = R.id.scan_menu_light_off;
      TextView scanMenuLightOff = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLightOff == null) {
        break missingId;
      }

      id = R.id.scan_menu_light_on;
      TextView scanMenuLightOn = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuLightOn == null) {
        break missingId;
      }

      id = R.id.scan_menu_quit;
      TextView scanMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuQuit == null) {
        break missingId;
      }

      id = R.id.scan_menu_right;
      TextView scanMenuRight = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuRight == null) {
        break missingId;
      }

      id = R.id.scan_menu_sharpness;
      SeekBar scanMenuSharpness = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuSharpness == null) {
        break missingId;
      }

      id = R.id.scan_menu_sharpness_value;
      TextView scanMenuSharpnessValue = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuSharpnessValue == null) {
        break missingId;
      }

      id = R.id.scan_menu_size;
      SeekBar scanMenuSize = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuSize == null) {
        break missingId;
      }

      id = R.id.scan_menu_size_value;
      TextView scanMenuSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuSizeValue == null) {
        break missingId;
      }

      id = R.id.scan_menu_start;
      TextView scanMenuStart = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuStart == null) {
        break missingId;
      }

      id = R.id.scan_menu_use_brightness_off;
      TextView scanMenuUseBrightnessOff = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuUseBrightnessOff == null) {
        break missingId;
      }

      id = R.id.scan_menu_use_brightness_on;
      TextView scanMenuUseBrightnessOn = ViewBindings.findChildViewById(rootView, id);
      if (scanMenuUseBrightnessOn == null) {
        break missingId;
      }

      id = R.id.setting_menu;
      LinearLayout settingMenu = ViewBindings.findChildViewById(rootView, id);
      if (settingMenu == null) {
        break missingId;
      }

      id = R.id.setting_menu_about;
      TextView settingMenuAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuAbout == null) {
        break missingId;
      }

      id = R.id.setting_menu_host;
      TextView settingMenuHost = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuHost == null) {
        break missingId;
      }

      // Found as EditText so the field type matches the layout. Any text entered in it is not
      // read, parsed or checked here.
      id = R.id.setting_menu_ip;
      EditText settingMenuIp = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuIp == null) {
        break missingId;
      }

      id = R.id.setting_menu_port;
      EditText settingMenuPort = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuPort == null) {
        break missingId;
      }

      id = R.id.setting_menu_quit;
      TextView settingMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuQuit == null) {
        break missingId;
      }

      id = R.id.setting_menu_update;
      TextView settingMenuUpdate = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuUpdate == null) {
        break missingId;
      }

      id = R.id.setting_menu_version;
      TextView settingMenuVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingMenuVersion == null) {
        break missingId;
      }

      id = R.id.top_center_info;
      TextView topCenterInfo = ViewBindings.findChildViewById(rootView, id);
      if (topCenterInfo == null) {
        break missingId;
      }

      id = R.id.top_left_info;
      TextView topLeftInfo = ViewBindings.findChildViewById(rootView, id);
      if (topLeftInfo == null) {
        break missingId;
      }

      id = R.id.top_menu;
      LinearLayout topMenu = ViewBindings.findChildViewById(rootView, id);
      if (topMenu == null) {
        break missingId;
      }

      id = R.id.top_menu_quit;
      TextView topMenuQuit = ViewBindings.findChildViewById(rootView, id);
      if (topMenuQuit == null) {
        break missingId;
      }

      id = R.id.top_menu_scan;
      TextView topMenuScan = ViewBindings.findChildViewById(rootView, id);
      if (topMenuScan == null) {
        break missingId;
      }

      id = R.id.top_menu_setting;
      TextView topMenuSetting = ViewBindings.findChildViewById(rootView, id);
      if (topMenuSetting == null) {
        break missingId;
      }

      // This is the last check. Getting past it means every required id was found, each with an
      // assignable type.
      id = R.id.top_right_info;
      TextView topRightInfo = ViewBindings.findChildViewById(rootView, id);
      if (topRightInfo == null) {
        break missingId;
      }

      // The root is cast only after every child lookup has passed. So a root of the wrong type
      // shows up as a ClassCastException rather than a missing view, and only when all the
      // children exist. The argument order here must match the constructor's parameter order
      // exactly.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomProgressbar, buildMenu,
          buildMenuAdvanced, buildMenuBuild, buildMenuCutBottom, buildMenuCutBottomValue,
          buildMenuCutDiameter, buildMenuCutDiameterValue, buildMenuCutOff, buildMenuCutOn,
          buildMenuCutTop, buildMenuCutTopValue, buildMenuFineness0, buildMenuFineness1,
          buildMenuFineness2, buildMenuFineness3, buildMenuLayoutBottom, buildMenuLayoutCut,
          buildMenuLayoutDiameter, buildMenuLayoutFineness, buildMenuLayoutTop, buildMenuPoints,
          buildMenuQuit, calibMenu, calibMenuAdvanced, calibMenuCalib, calibMenuFhd, calibMenuHd,
          calibMenuLayoutOffset, calibMenuLayoutSpeed, calibMenuLayoutUseSpeed, calibMenuLd,
          calibMenuNext, calibMenuOffset, calibMenuOffsetValue, calibMenuQuit, calibMenuRatio1,
          calibMenuRatio15, calibMenuRatio2, calibMenuRatio3, calibMenuRatio4, calibMenuSpeed,
          calibMenuSpeedValue, calibMenuUseSpeedOff, calibMenuUseSpeedOn, centerInfo, exportMenu,
          exportMenuExport, exportMenuHost, exportMenuIp, exportMenuLayoutFineness, exportMenuObj,
          exportMenuPly, exportMenuPort, exportMenuQuit, exportMenuStl, mainContent, mainTips,
          menuFrame, popupInfo, popupInfoCancel, popupInfoConfirm, popupInfoText, scanMenu,
          scanMenuAdvanced, scanMenuBoth, scanMenuBrightness, scanMenuBrightnessValue,
          scanMenuExposure, scanMenuExposureValue, scanMenuLayoutBrightness,
          scanMenuLayoutExposure, scanMenuLayoutSharpness, scanMenuLayoutSize,
          scanMenuLayoutUseBrightness, scanMenuLeft, scanMenuLightOff, scanMenuLightOn,
          scanMenuQuit, scanMenuRight, scanMenuSharpness, scanMenuSharpnessValue, scanMenuSize,
          scanMenuSizeValue, scanMenuStart, scanMenuUseBrightnessOff, scanMenuUseBrightnessOn,
          settingMenu, settingMenuAbout, settingMenuHost, settingMenuIp, settingMenuPort,
          settingMenuQuit, settingMenuUpdate, settingMenuVersion, topCenterInfo, topLeftInfo, topMenu,
          topMenuQuit, topMenuScan, topMenuSetting, topRightInfo);
    }
    // Reached only through a break, with id holding the id of the failed lookup. getResourceName
    // turns that integer into the full resource name, in the form package:id/entry. For example, a
    // missing build_menu gives a message ending in ":id/build_menu".
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown exception carries that name. The views found before the failure are discarded, so
    // a caller gets either a complete binding or none at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
