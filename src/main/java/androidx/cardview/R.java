package androidx.cardview;

public final class R {
	private R(){}
	
	public static final class attr {
		private attr(){}
		
		public static final int cardBackgroundColor=0x7F0400A0;
		
		public static final int cardCornerRadius=0x7F0400A1;
		
		public static final int cardElevation=0x7F0400A2;
		
		public static final int cardMaxElevation=0x7F0400A4;
		
		public static final int cardPreventCornerOverlap=0x7F0400A5;
		
		public static final int cardUseCompatPadding=0x7F0400A6;
		
		public static final int cardViewStyle=0x7F0400A7;
		
		public static final int contentPadding=0x7F04014B;
		
		public static final int contentPaddingBottom=0x7F04014C;
		
		public static final int contentPaddingLeft=0x7F04014E;
		
		public static final int contentPaddingRight=0x7F04014F;
		
		public static final int contentPaddingTop=0x7F040151;
	}
	
	public static final class color {
		private color(){}
		
		public static final int cardview_dark_background=0x7F06005E;
		
		public static final int cardview_light_background=0x7F06005F;
		
		public static final int cardview_shadow_end_color=0x7F060060;
		
		public static final int cardview_shadow_start_color=0x7F060061;
	}
	
	public static final class dimen {
		private dimen(){}
		
		public static final int cardview_compat_inset_shadow=0x7F070056;
		
		public static final int cardview_default_elevation=0x7F070057;
		
		public static final int cardview_default_radius=0x7F070058;
	}
	
	public static final class style {
		private style(){}
		
		public static final int Base_CardView=0x7F120018;
		
		public static final int CardView=0x7F120135;
		
		public static final int CardView_Dark=0x7F120136;
		
		public static final int CardView_Light=0x7F120137;
	}
	
	public static final class styleable {
		private styleable(){}
		
		public static final int CardView_android_minHeight=0x00000001;
		
		public static final int CardView_android_minWidth=0x00000000;
		
		public static final int CardView_cardBackgroundColor=0x00000002;
		
		public static final int CardView_cardCornerRadius=0x00000003;
		
		public static final int CardView_cardElevation=0x00000004;
		
		public static final int CardView_cardMaxElevation=0x00000005;
		
		public static final int CardView_cardPreventCornerOverlap=0x00000006;
		
		public static final int CardView_cardUseCompatPadding=0x00000007;
		
		public static final int CardView_contentPadding=0x00000008;
		
		public static final int CardView_contentPaddingBottom=0x00000009;
		
		public static final int CardView_contentPaddingLeft=0x0000000A;
		
		public static final int CardView_contentPaddingRight=0x0000000B;
		
		public static final int CardView_contentPaddingTop=0x0000000C;
		
		public static final int[] CardView={
				0x0101013F, 0x01010140, androidx.cardview.R.attr.cardBackgroundColor, androidx.cardview.R.attr.cardCornerRadius, androidx.cardview.R.attr.cardElevation, androidx.cardview.R.attr.cardMaxElevation, androidx.cardview.R.attr.cardPreventCornerOverlap, androidx.cardview.R.attr.cardUseCompatPadding, androidx.cardview.R.attr.contentPadding, androidx.cardview.R.attr.contentPaddingBottom, androidx.cardview.R.attr.contentPaddingLeft, androidx.cardview.R.attr.contentPaddingRight, androidx.cardview.R.attr.contentPaddingTop};
	}
}
