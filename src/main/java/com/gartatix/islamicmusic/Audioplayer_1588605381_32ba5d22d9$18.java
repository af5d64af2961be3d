package com.gartatix.islamicmusic;

final class Audioplayer_1588605381_32ba5d22d9$18 implements Runnable
{
    final Audioplayer_1588605381_32ba5d22d9 audioplayer;

    final AudioItem item;


    Audioplayer_1588605381_32ba5d22d9$18(Audioplayer_1588605381_32ba5d22d9 this$0, AudioItem item)
    {
        audioplayer = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This path shows the info dialog with only the item's title and description, and empty
        // artist, album and year.
        audioplayer.removeDialog(3);
        Audioplayer_1588605381_32ba5d22d9.access$5300(audioplayer);
        // This call comes before the fields are filled here, while in $17 it comes after.
        Audioplayer_1588605381_32ba5d22d9.access$5500(audioplayer);

        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;

        Audioplayer_1588605381_32ba5d22d9.access$5100(audioplayer);

        audioplayer.showingTrackInfo = true;

        audioplayer.showDialog(2);
    }
}
