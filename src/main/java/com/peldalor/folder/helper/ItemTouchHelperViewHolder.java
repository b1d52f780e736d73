package com.peldalor.folder.helper;

import android.content.Context;

/*공통*/
public interface ItemTouchHelperViewHolder {
	/*imple 필수*/
	void onItemSelected (Context context);

	/*imple 필수*/
	void onItemClear (Context context);
}
