/*
 * Stand-in for the androidx.core.R class that an Android build generates from the
 * androidx.core AAR's resources; the AAR's classes.jar lacks it. ViewCompat's static
 * initialiser reads these ids; each is a distinct app-range id (View.setTag rejects others).
 */
package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static final int accessibility_custom_action_0 = 0x7e000000;
        public static final int accessibility_custom_action_1 = 0x7e000001;
        public static final int accessibility_custom_action_2 = 0x7e000002;
        public static final int accessibility_custom_action_3 = 0x7e000003;
        public static final int accessibility_custom_action_4 = 0x7e000004;
        public static final int accessibility_custom_action_5 = 0x7e000005;
        public static final int accessibility_custom_action_6 = 0x7e000006;
        public static final int accessibility_custom_action_7 = 0x7e000007;
        public static final int accessibility_custom_action_8 = 0x7e000008;
        public static final int accessibility_custom_action_9 = 0x7e000009;
        public static final int accessibility_custom_action_10 = 0x7e00000a;
        public static final int accessibility_custom_action_11 = 0x7e00000b;
        public static final int accessibility_custom_action_12 = 0x7e00000c;
        public static final int accessibility_custom_action_13 = 0x7e00000d;
        public static final int accessibility_custom_action_14 = 0x7e00000e;
        public static final int accessibility_custom_action_15 = 0x7e00000f;
        public static final int accessibility_custom_action_16 = 0x7e000010;
        public static final int accessibility_custom_action_17 = 0x7e000011;
        public static final int accessibility_custom_action_18 = 0x7e000012;
        public static final int accessibility_custom_action_19 = 0x7e000013;
        public static final int accessibility_custom_action_20 = 0x7e000014;
        public static final int accessibility_custom_action_21 = 0x7e000015;
        public static final int accessibility_custom_action_22 = 0x7e000016;
        public static final int accessibility_custom_action_23 = 0x7e000017;
        public static final int accessibility_custom_action_24 = 0x7e000018;
        public static final int accessibility_custom_action_25 = 0x7e000019;
        public static final int accessibility_custom_action_26 = 0x7e00001a;
        public static final int accessibility_custom_action_27 = 0x7e00001b;
        public static final int accessibility_custom_action_28 = 0x7e00001c;
        public static final int accessibility_custom_action_29 = 0x7e00001d;
        public static final int accessibility_custom_action_30 = 0x7e00001e;
        public static final int accessibility_custom_action_31 = 0x7e00001f;
    }
}
