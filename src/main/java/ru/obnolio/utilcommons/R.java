package ru.obnolio.utilcommons;

public final class R {
    public static final class color {
        public static final int gray=0x7f080000;
    }
    public static final class drawable {
        public static final int document=0x7f0200c1;
        public static final int file=0x7f0200c6;
        public static final int floppy=0x7f0200c7;
        public static final int folder=0x7f0200c8;
        public static final int folder_horizontal=0x7f0200c9;
        public static final int icon=0x7f0201a7;
        public static final int shortcut_overlay=0x7f020210;
    }
    public static final class id {
        public static final int fdButtonCancel=0x7f0f014c;
        public static final int fdButtonCreate=0x7f0f014d;
        public static final int fdButtonNew=0x7f0f0148;
        public static final int fdButtonSelect=0x7f0f0149;
        public static final int fdEditTextFile=0x7f0f014b;
        public static final int fdLinearLayoutCreate=0x7f0f014a;
        public static final int fdLinearLayoutList=0x7f0f0146;
        public static final int fdLinearLayoutSelect=0x7f0f0147;
        public static final int fdrowimage=0x7f0f014f;
        public static final int fdrowtext=0x7f0f0150;
        public static final int path=0x7f0f014e;
        public static final int relativeLayout01=0x7f0f0145;
    }
    public static final class layout {
        public static final int file_dialog_main=0x7f03004d;
        public static final int file_dialog_row=0x7f03004e;
    }
    public static final class string {
        public static final int cancel=0x7f090013;
        public static final int cant_read_folder=0x7f090014;
        public static final int create=0x7f09004e;
        public static final int file_name=0x7f09004f;
        public static final int location=0x7f090050;
        public static final int nnew=0x7f090061;
        public static final int no_data=0x7f090062;
        public static final int select=0x7f090066;
    }
}
