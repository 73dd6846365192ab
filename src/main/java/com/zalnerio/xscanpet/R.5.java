package com.zalnerio.xscanpet;

public final class R {

    public static final class styleable {
        private styleable() {
        }

        public static final int[] AdsAttrs = {2130903040, 2130903041, 2130903042};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] ColorStateListItem = {16843173, 16843551, 2130903043};
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_alpha = 2;

        public static final int[] CoordinatorLayout = {2130903087, 2130903184};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903093};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int[] CustomDialogEditText = new int[0];

        public static final int[] FloatingActionButton = {2130903063, 2130903064, 2130903065};
        public static final int FloatingActionButton_floatingActionButtonColor = 0;
        public static final int FloatingActionButton_floatingActionButtonImplicitElevation = 1;
        public static final int FloatingActionButton_floatingActionButtonSize = 2;

        public static final int[] FontFamily = {2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903067, 2130903075, 2130903076, 2130903077, 2130903189};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] ForegroundLinearLayout = {16843017, 16843264};
        public static final int ForegroundLinearLayout_android_foreground = 0;
        public static final int ForegroundLinearLayout_android_foregroundGravity = 1;

        public static final int[] FreeDrawView = {2130903097, 2130903098, 2130903099, 2130903101};
        public static final int FreeDrawView_paintAlpha = 0;
        public static final int FreeDrawView_paintColor = 1;
        public static final int FreeDrawView_paintWidth = 2;
        public static final int FreeDrawView_resizeBehaviour = 3;

        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        public static final int[] LabeledImageButton = {16843087, 2130903046, 2130903047, 2130903048, 2130903049, 2130903051, 2130903068, 2130903079, 2130903082, 2130903083, 2130903084, 2130903085, 2130903086, 2130903185, 2130903186, 2130903187, 2130903188};
        public static final int LabeledImageButton_android_text = 0;
        public static final int LabeledImageButton_bgColorFocused = 1;
        public static final int LabeledImageButton_bgColorNotFocused = 2;
        public static final int LabeledImageButton_bgColorNotFocusedDisabled = 3;
        public static final int LabeledImageButton_bgImage = 4;
        public static final int LabeledImageButton_borderMargin = 5;
        public static final int LabeledImageButton_fontFamily = 6;
        public static final int LabeledImageButton_image = 7;
        public static final int LabeledImageButton_imageHeight = 8;
        public static final int LabeledImageButton_imageHorizontalGravity = 9;
        public static final int LabeledImageButton_imageOff = 10;
        public static final int LabeledImageButton_imageVerticalGravity = 11;
        public static final int LabeledImageButton_imageWidth = 12;
        public static final int LabeledImageButton_textColor = 13;
        public static final int LabeledImageButton_textMargin = 14;
        public static final int LabeledImageButton_textOff = 15;
        public static final int LabeledImageButton_textSize = 16;

        public static final int[] LoadingImageView = {2130903058, 2130903080, 2130903081};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] RadioRealButton = {16842766, 16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 16842981, 2130903102, 2130903103, 2130903104, 2130903105, 2130903106, 2130903107, 2130903108, 2130903109, 2130903110, 2130903111, 2130903112, 2130903113, 2130903114, 2130903115, 2130903116, 2130903117, 2130903118, 2130903119, 2130903120, 2130903121, 2130903122};
        public static final int RadioRealButton_android_background = 1;
        public static final int RadioRealButton_android_clickable = 7;
        public static final int RadioRealButton_android_enabled = 0;
        public static final int RadioRealButton_android_padding = 2;
        public static final int RadioRealButton_android_paddingBottom = 6;
        public static final int RadioRealButton_android_paddingLeft = 3;
        public static final int RadioRealButton_android_paddingRight = 5;
        public static final int RadioRealButton_android_paddingTop = 4;
        public static final int RadioRealButton_rrb_backgroundColor = 8;
        public static final int RadioRealButton_rrb_checked = 9;
        public static final int RadioRealButton_rrb_drawable = 10;
        public static final int RadioRealButton_rrb_drawableGravity = 11;
        public static final int RadioRealButton_rrb_drawableHeight = 12;
        public static final int RadioRealButton_rrb_drawablePadding = 13;
        public static final int RadioRealButton_rrb_drawableTint = 14;
        public static final int RadioRealButton_rrb_drawableTintTo = 15;
        public static final int RadioRealButton_rrb_drawableWidth = 16;
        public static final int RadioRealButton_rrb_ripple = 17;
        public static final int RadioRealButton_rrb_rippleColor = 18;
        public static final int RadioRealButton_rrb_selectorColor = 19;
        public static final int RadioRealButton_rrb_text = 20;
        public static final int RadioRealButton_rrb_textColor = 21;
        public static final int RadioRealButton_rrb_textColorTo = 22;
        public static final int RadioRealButton_rrb_textFillSpace = 23;
        public static final int RadioRealButton_rrb_textGravity = 24;
        public static final int RadioRealButton_rrb_textSize = 25;
        public static final int RadioRealButton_rrb_textStyle = 26;
        public static final int RadioRealButton_rrb_textTypeface = 27;
        public static final int RadioRealButton_rrb_textTypefacePath = 28;

        public static final int[] RadioRealButtonGroup = {16842766, 16842965, 16842966, 16842967, 16842968, 16842969, 16842981, 16842998, 16842999, 16843000, 16843001, 16843002, 2130903123, 2130903124, 2130903125, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131, 2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163, 2130903164, 2130903165, 2130903166, 2130903167, 2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181};
        public static final int RadioRealButtonGroup_android_clickable = 6;
        public static final int RadioRealButtonGroup_android_enabled = 0;
        public static final int RadioRealButtonGroup_android_layout_margin = 7;
        public static final int RadioRealButtonGroup_android_layout_marginBottom = 11;
        public static final int RadioRealButtonGroup_android_layout_marginLeft = 8;
        public static final int RadioRealButtonGroup_android_layout_marginRight = 10;
        public static final int RadioRealButtonGroup_android_layout_marginTop = 9;
        public static final int RadioRealButtonGroup_android_padding = 1;
        public static final int RadioRealButtonGroup_android_paddingBottom = 5;
        public static final int RadioRealButtonGroup_android_paddingLeft = 2;
        public static final int RadioRealButtonGroup_android_paddingRight = 4;
        public static final int RadioRealButtonGroup_android_paddingTop = 3;
        public static final int RadioRealButtonGroup_rrbg_animate = 12;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_duration = 13;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_enter = 14;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_enterDuration = 15;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_exit = 16;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_exitDuration = 17;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_scale = 18;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_tintColorFrom = 19;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_tintColorFrom_duration = 20;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_tintColorTo = 21;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_tintColorTo_duration = 22;
        public static final int RadioRealButtonGroup_rrbg_animateDrawables_tintColor_duration = 23;
        public static final int RadioRealButtonGroup_rrbg_animateSelector = 24;
        public static final int RadioRealButtonGroup_rrbg_animateSelector_delay = 25;
        public static final int RadioRealButtonGroup_rrbg_animateSelector_duration = 26;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_duration = 27;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_enter = 28;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_enterDuration = 29;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_exit = 30;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_exitDuration = 31;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_scale = 32;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_textColorFrom = 33;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_textColorFrom_duration = 34;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_textColorTo = 35;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_textColorTo_duration = 36;
        public static final int RadioRealButtonGroup_rrbg_animateTexts_textColor_duration = 37;
        public static final int RadioRealButtonGroup_rrbg_backgroundColor = 38;
        public static final int RadioRealButtonGroup_rrbg_borderColor = 39;
        public static final int RadioRealButtonGroup_rrbg_borderSize = 40;
        public static final int RadioRealButtonGroup_rrbg_bottomLineBringToFront = 41;
        public static final int RadioRealButtonGroup_rrbg_bottomLineColor = 42;
        public static final int RadioRealButtonGroup_rrbg_bottomLineRadius = 43;
        public static final int RadioRealButtonGroup_rrbg_bottomLineSize = 44;
        public static final int RadioRealButtonGroup_rrbg_buttonsPadding = 45;
        public static final int RadioRealButtonGroup_rrbg_buttonsPaddingBottom = 46;
        public static final int RadioRealButtonGroup_rrbg_buttonsPaddingLeft = 47;
        public static final int RadioRealButtonGroup_rrbg_buttonsPaddingRight = 48;
        public static final int RadioRealButtonGroup_rrbg_buttonsPaddingTop = 49;
        public static final int RadioRealButtonGroup_rrbg_checkedButton = 50;
        public static final int RadioRealButtonGroup_rrbg_checkedPosition = 51;
        public static final int RadioRealButtonGroup_rrbg_dividerColor = 52;
        public static final int RadioRealButtonGroup_rrbg_dividerPadding = 53;
        public static final int RadioRealButtonGroup_rrbg_dividerRadius = 54;
        public static final int RadioRealButtonGroup_rrbg_dividerSize = 55;
        public static final int RadioRealButtonGroup_rrbg_enableDeselection = 56;
        public static final int RadioRealButtonGroup_rrbg_radius = 57;
        public static final int RadioRealButtonGroup_rrbg_selectorAboveOfBottomLine = 58;
        public static final int RadioRealButtonGroup_rrbg_selectorAnimationType = 59;
        public static final int RadioRealButtonGroup_rrbg_selectorBottom = 60;
        public static final int RadioRealButtonGroup_rrbg_selectorBringToFront = 61;
        public static final int RadioRealButtonGroup_rrbg_selectorColor = 62;
        public static final int RadioRealButtonGroup_rrbg_selectorDividerColor = 63;
        public static final int RadioRealButtonGroup_rrbg_selectorDividerPadding = 64;
        public static final int RadioRealButtonGroup_rrbg_selectorDividerRadius = 65;
        public static final int RadioRealButtonGroup_rrbg_selectorDividerSize = 66;
        public static final int RadioRealButtonGroup_rrbg_selectorFullSize = 67;
        public static final int RadioRealButtonGroup_rrbg_selectorRadius = 68;
        public static final int RadioRealButtonGroup_rrbg_selectorSize = 69;
        public static final int RadioRealButtonGroup_rrbg_selectorTop = 70;

        public static final int[] SignInButton = {2130903052, 2130903059, 2130903182};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] TouchListView = {2130903061, 2130903062, 2130903078, 2130903096, 2130903100};
        public static final int TouchListView_dragndrop_background = 0;
        public static final int TouchListView_expanded_height = 1;
        public static final int TouchListView_grabber = 2;
        public static final int TouchListView_normal_height = 3;
        public static final int TouchListView_remove_mode = 4;

        public static final int[] card_listItem = {2130903055};
        public static final int card_listItem_card_list_item_dividerHeight = 0;

        public static final int[] card_options = {2130903053, 2130903054, 2130903056, 2130903057, 2130903094, 2130903095};
        public static final int card_options_card_header_layout_resourceID = 0;
        public static final int card_options_card_layout_resourceID = 1;
        public static final int card_options_card_shadow_layout_resourceID = 2;
        public static final int card_options_card_thumbnail_layout_resourceID = 3;
        public static final int card_options_list_card_layout_resourceID = 4;
        public static final int card_options_list_card_layout_resourceIDs = 5;

        public static final int[] colorpickerview__ColorPickerView = {2130903044, 2130903045, 2130903050, 2130903183};
        public static final int colorpickerview__ColorPickerView_alphaChannelText = 0;
        public static final int colorpickerview__ColorPickerView_alphaChannelVisible = 1;
        public static final int colorpickerview__ColorPickerView_borderColor = 2;
        public static final int colorpickerview__ColorPickerView_sliderColor = 3;
    }

    public static final class xml {
        private xml() {
        }

        public static final int about_preferences = 2131820544;
        public static final int basic_preferences = 2131820545;
        public static final int calculator_preferences = 2131820546;
        public static final int email_preferences = 2131820547;
        public static final int extra_preferences = 2131820548;
        public static final int help_preferences = 2131820549;
        public static final int preferences_headers = 2131820550;
        public static final int projects_preferences = 2131820551;
        public static final int provider_paths = 2131820552;
        public static final int scanner_preferences = 2131820553;
        public static final int translators_preferences = 2131820554;
        public static final int users_preferences = 2131820555;
        public static final int wifi_preferences = 2131820556;
        public static final int zxing30_preferences = 2131820557;
    }
}
