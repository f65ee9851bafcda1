package com.alratec.inc.canto.de.azulao;

/**
 * Passes loader results for one item back to the activity and keeps the error text only for loader
 * ids -3 and -1.
 */
final class Audio199121$16 implements ItemInfoLoader.LoadCallback {
    final Audio199121 outer;

    final AudioItem item;

    Audio199121$16(Audio199121 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ItemInfo result) {
    	Audio199121.handleItemInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String error, int loaderId) {
        // Remember the returned text for error codes -3 and -1.
        if (loaderId == -3 || loaderId == -1) {
            this.outer.lastBadHtml = error;
        }
    }
}
