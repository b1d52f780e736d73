package com.peldalor.folder.helper;

/**
 * Callbacks an adapter implements to react to row moves and dismissals.
 */
public interface ItemTouchHelperAdapter {
	/*imple 필수*/
	void onItemMove (int fromPosition, int toPosition);

	/*imple 필수*/
	void onItemDismiss (int position);
}
