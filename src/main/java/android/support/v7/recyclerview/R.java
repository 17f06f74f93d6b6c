package android.support.v7.recyclerview;

public final class R {

   public static final class styleable {

      public static final int FontFamilyFont_font = 4;
      public static final int FontFamilyFont_fontStyle = 3;
      public static final int FontFamilyFont_fontWeight = 5;
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 3;
      public static final int FontFamily_fontProviderFetchStrategy = 4;
      public static final int FontFamily_fontProviderFetchTimeout = 5;
      public static final int FontFamily_fontProviderPackage = 1;
      public static final int FontFamily_fontProviderQuery = 2;
      public static final int RecyclerView_android_descendantFocusability = 1;
      public static final int RecyclerView_android_orientation = 0;
      public static final int RecyclerView_fastScrollEnabled = 6;
      public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
      public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
      public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
      public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
      public static final int RecyclerView_layoutManager = 2;
      public static final int RecyclerView_reverseLayout = 4;
      public static final int RecyclerView_spanCount = 3;
      public static final int RecyclerView_stackFromEnd = 5;
      public static final int[] FontFamily = new int[]{2130772241, 2130772242, 2130772243, 2130772244, 2130772245, 2130772246};
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772247, 2130772248, 2130772249};
      public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772329, 2130772330, 2130772331, 2130772332, 2130772333, 2130772334, 2130772335, 2130772336, 2130772337};
   }

   public static final class dimen {

      public static final int compat_button_inset_horizontal_material = 2131296374;
      public static final int compat_button_inset_vertical_material = 2131296375;
      public static final int compat_button_padding_horizontal_material = 2131296376;
      public static final int compat_button_padding_vertical_material = 2131296377;
      public static final int compat_control_corner_material = 2131296378;
      public static final int fastscroll_default_thickness = 2131296413;
      public static final int fastscroll_margin = 2131296414;
      public static final int fastscroll_minimum_range = 2131296415;
      public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296432;
      public static final int item_touch_helper_swipe_escape_max_velocity = 2131296433;
      public static final int item_touch_helper_swipe_escape_velocity = 2131296434;
      public static final int notification_action_icon_size = 2131296446;
      public static final int notification_action_text_size = 2131296447;
      public static final int notification_big_circle_margin = 2131296448;
      public static final int notification_content_margin_start = 2131296288;
      public static final int notification_large_icon_height = 2131296449;
      public static final int notification_large_icon_width = 2131296450;
      public static final int notification_main_column_padding_top = 2131296289;
      public static final int notification_media_narrow_margin = 2131296290;
      public static final int notification_right_icon_size = 2131296451;
      public static final int notification_right_side_padding_top = 2131296286;
      public static final int notification_small_icon_background_padding = 2131296452;
      public static final int notification_small_icon_size_as_large = 2131296453;
      public static final int notification_subtext_size = 2131296454;
      public static final int notification_top_pad = 2131296455;
      public static final int notification_top_pad_large_text = 2131296456;
   }
}
