package com.gartatix.islamicmusic;

import android.widget.Toast;

final class Audioplayer_1588605381_32ba5d22d9$19 implements Runnable
{
    final Audioplayer_1588605381_32ba5d22d9 audioplayer;


    Audioplayer_1588605381_32ba5d22d9$19(Audioplayer_1588605381_32ba5d22d9 this$0)
    {
        audioplayer = this$0;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, so the two never show together.
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer,
                R.string
                        .unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
