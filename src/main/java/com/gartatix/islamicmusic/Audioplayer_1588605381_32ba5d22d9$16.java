package com.gartatix.islamicmusic;

final class Audioplayer_1588605381_32ba5d22d9$16 implements InfoRequest
        .ResultListener
{
    final Audioplayer_1588605381_32ba5d22d9 audioplayer;

    final AudioItem item;


    Audioplayer_1588605381_32ba5d22d9$16(Audioplayer_1588605381_32ba5d22d9 this$0, AudioItem item)
    {
        audioplayer = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(InfoResult result)
    {
        Audioplayer_1588605381_32ba5d22d9.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        // Only error codes -3 and -1 record the message; other codes are ignored here.
        if ((errorCode == -3) || (errorCode == -1))
        {
            audioplayer.trackInfoError = error;
        }
    }
}
