package androidx.recyclerview;

public final class R {
	private R(){}
	
	public static final class attr {
		private attr(){}
		
		public static final int fastScrollEnabled=0x7F0401F0;
		
		public static final int fastScrollHorizontalThumbDrawable=0x7F0401F1;
		
		public static final int fastScrollHorizontalTrackDrawable=0x7F0401F2;
		
		public static final int fastScrollVerticalThumbDrawable=0x7F0401F3;
		
		public static final int fastScrollVerticalTrackDrawable=0x7F0401F4;
		
		public static final int layoutManager=0x7F0402BA;
		
		public static final int recyclerViewStyle=0x7F04040E;
		
		public static final int reverseLayout=0x7F040414;
		
		public static final int spanCount=0x7F0404B0;
		
		public static final int stackFromEnd=0x7F0404C8;
	}
	
	public static final class dimen {
		private dimen(){}
		
		public static final int fastscroll_default_thickness=0x7F0700B7;
		
		public static final int fastscroll_margin=0x7F0700B8;
		
		public static final int fastscroll_minimum_range=0x7F0700B9;
		
		public static final int item_touch_helper_max_drag_scroll_per_frame=0x7F0700C2;
		
		public static final int item_touch_helper_swipe_escape_max_velocity=0x7F0700C3;
		
		public static final int item_touch_helper_swipe_escape_velocity=0x7F0700C4;
	}
	
	public static final class id {
		private id(){}
		
		public static final int item_touch_helper_previous_elevation=0x7F090287;
	}
	
	public static final class styleable {
		private styleable(){}
		
		public static final int[] RecyclerView={
				0x010100C4, 0x010100EB, 0x010100F1, androidx.recyclerview.R.attr.fastScrollEnabled, androidx.recyclerview.R.attr.fastScrollHorizontalThumbDrawable, androidx.recyclerview.R.attr.fastScrollHorizontalTrackDrawable, androidx.recyclerview.R.attr.fastScrollVerticalThumbDrawable, androidx.recyclerview.R.attr.fastScrollVerticalTrackDrawable, androidx.recyclerview.R.attr.layoutManager, androidx.recyclerview.R.attr.reverseLayout, androidx.recyclerview.R.attr.spanCount, androidx.recyclerview.R.attr.stackFromEnd};
		
		public static final int RecyclerView_android_clipToPadding=0x00000001;
		
		public static final int RecyclerView_android_descendantFocusability=0x00000002;
		
		public static final int RecyclerView_android_orientation=0x00000000;
		
		public static final int RecyclerView_fastScrollEnabled=0x00000003;
		
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable=0x00000004;
		
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable=0x00000005;
		
		public static final int RecyclerView_fastScrollVerticalThumbDrawable=0x00000006;
		
		public static final int RecyclerView_fastScrollVerticalTrackDrawable=0x00000007;
		
		public static final int RecyclerView_layoutManager=0x00000008;
		
		public static final int RecyclerView_reverseLayout=0x00000009;
		
		public static final int RecyclerView_spanCount=0x0000000A;
		
		public static final int RecyclerView_stackFromEnd=0x0000000B;
	}
}
