/*
 * Holds int arrays under the names of view, behavior and style groups, each built once when the
 * class is first loaded. The static block assigns every final field, in an order that differs from
 * the declaration order; no array reads another, so that order has no effect. Every array lists
 * its values in ascending order. Many arrays share single values, and several share whole runs.
 */
package com.google.android.material;

/**
 * Being abstract, the class cannot be instantiated, so it is used only through its static fields.
 */
public abstract class R$styleable {
    /**
     * Each field is final, so its reference cannot be reassigned after the static block, though
     * the contents of each array stay writable.
     */
    public static final int[] BaseProgressIndicator;
    public static final int[] BottomSheetBehavior_Layout;
    public static final int[] CardView;
    public static final int[] Chip;
    public static final int[] ClockFaceView;
    public static final int[] ClockHandView;
    public static final int[] ExtendedFloatingActionButton_Behavior_Layout;
    public static final int[] FloatingActionButton_Behavior_Layout;
    public static final int[] ForegroundLinearLayout;
    public static final int[] LinearProgressIndicator;
    public static final int[] MaterialAlertDialog;
    public static final int[] MaterialAutoCompleteTextView;
    public static final int[] MaterialButton;
    public static final int[] MaterialButtonToggleGroup;
    public static final int[] MaterialCalendar;
    public static final int[] MaterialCalendarItem;
    public static final int[] MaterialCardView;
    public static final int[] MaterialCheckBox;
    public static final int[] MaterialRadioButton;
    public static final int[] MaterialShape;
    public static final int[] MaterialSwitch;
    public static final int[] MaterialTextAppearance;
    public static final int[] MaterialTextView;
    public static final int[] MaterialToolbar;
    public static final int[] RadialViewGroup;
    public static final int[] ScrollingViewBehavior_Layout;
    public static final int[] ShapeAppearance;
    public static final int[] SideSheetBehavior_Layout;
    public static final int[] SnackbarLayout;
    public static final int[] TextAppearance;
    public static final int[] TextInputEditText;
    public static final int[] TextInputLayout;
    public static final int[] ThemeEnforcement;

    static {
        // The same value can sit at different positions in different arrays, so an index into one
        // array means something only for that same array. Here the last two values match the last
        // two of MaterialTextView.
        MaterialTextAppearance = new int[]{16843958, 16844159, 2130903749};
        MaterialTextView = new int[]{16842804, 16844159, 2130903749};
        // Five entries, with no shared run with the text arrays above.
        MaterialToolbar = new int[]{2130903768, 2130903770, 2130903894, 2130904071, 2130904207};
        // Its single value also appears as the second entry of ClockHandView.
        RadialViewGroup = new int[]{2130903803};
        // Its single value falls between two runs of BottomSheetBehavior_Layout without appearing
        // in that array.
        ScrollingViewBehavior_Layout = new int[]{2130903145};
        // Ten values that climb in steps of one, except that one value in the run is skipped; the
        // skipped value appears in MaterialButton instead.
        ShapeAppearance = new int[]{2130903366, 2130903367, 2130903368, 2130903369, 2130903370, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376};
        TextInputEditText = new int[]{2130904166};
        // Sixteen entries, ascending like every array here.
        TextAppearance = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903539, 2130903548, 2130904116, 2130904171};
        // The largest array, with seventy-two entries grouped in short consecutive runs. Its pair
        // of entries shared with MaterialShape sits in the middle of the array.
        TextInputLayout = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903161, 2130903162, 2130903163, 2130903164, 2130903165, 2130903166, 2130903167, 2130903168, 2130903169, 2130903170, 2130903171, 2130903377, 2130903378, 2130903379, 2130903380, 2130903381, 2130903382, 2130903449, 2130903450, 2130903451, 2130903452, 2130903453, 2130903454, 2130903455, 2130903456, 2130903461, 2130903462, 2130903463, 2130903464, 2130903465, 2130903466, 2130903468, 2130903469, 2130903472, 2130903587, 2130903588, 2130903589, 2130903590, 2130903596, 2130903597, 2130903598, 2130903599, 2130903924, 2130903925, 2130903926, 2130903927, 2130903928, 2130903937, 2130903938, 2130903939, 2130903946, 2130903947, 2130903948, 2130903994, 2130904002, 2130904043, 2130904044, 2130904045, 2130904046, 2130904047, 2130904048, 2130904049, 2130904075, 2130904076, 2130904077};
        // Its first value is also the first entry of MaterialTextView and of Chip.
        ThemeEnforcement = new int[]{16842804, 2130903457, 2130903458};
        // Its first four values are the same as the first four of SideSheetBehavior_Layout, and
        // its three leading values also appear in TextInputLayout-style arrays elsewhere in this
        // block.
        BottomSheetBehavior_Layout = new int[]{16843039, 16843040, 16843840, 2130903117, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903146, 2130903147, 2130903148, 2130903149, 2130903580, 2130903772, 2130903773, 2130903774, 2130903914, 2130903916, 2130903917, 2130903920, 2130903994, 2130904002, 2130904006};
        BaseProgressIndicator = new int[]{16843065, 2130903591, 2130903623, 2130903835, 2130904007, 2130904009, 2130904235, 2130904238, 2130904243};
        LinearProgressIndicator = new int[]{2130903621, 2130903625};
        Chip = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903215, 2130903216, 2130903220, 2130903221, 2130903224, 2130903225, 2130903226, 2130903228, 2130903229, 2130903230, 2130903231, 2130903232, 2130903233, 2130903234, 2130903239, 2130903240, 2130903241, 2130903243, 2130903257, 2130903258, 2130903259, 2130903260, 2130903261, 2130903262, 2130903263, 2130903459, 2130903592, 2130903606, 2130903610, 2130903975, 2130903994, 2130904002, 2130904011, 2130904161, 2130904176};
        ClockFaceView = new int[]{2130903253, 2130903256};
        ClockHandView = new int[]{2130903254, 2130903803, 2130903992};
        ExtendedFloatingActionButton_Behavior_Layout = new int[]{2130903138, 2130903139};
        // Its single value is the first of the two values in
        // ExtendedFloatingActionButton_Behavior_Layout.
        FloatingActionButton_Behavior_Layout = new int[]{2130903138};
        ForegroundLinearLayout = new int[]{16843017, 16843264, 2130903552};
        MaterialAutoCompleteTextView = new int[]{16843296, 16843916, 2130904018, 2130904019, 2130904020, 2130904021};
        // Ends with the same pair that makes up all of MaterialShape.
        SnackbarLayout = new int[]{16843039, 2130903076, 2130903092, 2130903114, 2130903117, 2130903118, 2130903443, 2130903821, 2130903994, 2130904002};
        CardView = new int[]{16843071, 16843072, 2130903189, 2130903190, 2130903191, 2130903193, 2130903194, 2130903195, 2130903354, 2130903355, 2130903357, 2130903358, 2130903360};
        MaterialAlertDialog = new int[]{2130903110, 2130903111, 2130903112, 2130903113};
        MaterialButton = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903117, 2130903118, 2130903371, 2130903443, 2130903605, 2130903607, 2130903608, 2130903609, 2130903611, 2130903612, 2130903975, 2130903994, 2130904002, 2130904062, 2130904063, 2130904221};
        MaterialButtonToggleGroup = new int[]{16842766, 2130903213, 2130903991, 2130904024};
        MaterialCalendar = new int[]{16843277, 2130903396, 2130903397, 2130903398, 2130903399, 2130903900, 2130903960, 2130904287, 2130904288, 2130904289};
        MaterialCalendarItem = new int[]{16843191, 16843192, 16843193, 16843194, 2130903636, 2130903648, 2130903649, 2130903656, 2130903657, 2130903661};
        MaterialCardView = new int[]{16843237, 2130903192, 2130903215, 2130903217, 2130903218, 2130903219, 2130903220, 2130903975, 2130903994, 2130904002, 2130904053, 2130904062, 2130904063};
        MaterialCheckBox = new int[]{16843015, 2130903178, 2130903180, 2130903182, 2130903183, 2130903187, 2130903207, 2130903222, 2130903460, 2130903467, 2130904259};
        // Both of its values also appear in MaterialCheckBox, one near the start and one as the
        // last entry.
        MaterialRadioButton = new int[]{2130903187, 2130904259};
        // This two-value pair appears back to back in TextInputLayout, BottomSheetBehavior_Layout,
        // Chip, SnackbarLayout, MaterialButton, MaterialCardView and SideSheetBehavior_Layout.
        MaterialShape = new int[]{2130903994, 2130904002};
        MaterialSwitch = new int[]{2130904185, 2130904186, 2130904187, 2130904239, 2130904240, 2130904241};
        // Ends with the MaterialShape pair, just like SnackbarLayout.
        SideSheetBehavior_Layout = new int[]{16843039, 16843040, 16843840, 2130903117, 2130903140, 2130903365, 2130903994, 2130904002};
    }
}
