package com.gartatix.islamicmusic;

final class Audioplayer_1588605381_32ba5d22d9$17 implements TrackInfoListener
{
    final Audioplayer_1588605381_32ba5d22d9 audioplayer;

    final AudioItem item;


    Audioplayer_1588605381_32ba5d22d9$17(Audioplayer_1588605381_32ba5d22d9 this$0,
                                         AudioItem item)
    {
        audioplayer = this$0;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo audioItemInfo)
    {
        // Dialog 3 is removed before the info dialog 2 is shown.
        audioplayer.removeDialog(3);

        Audioplayer_1588605381_32ba5d22d9.access$5300(audioplayer);

        audioplayer.infoTitle = item.title;

        // A null info result still shows the dialog, with empty artist, album and year.
        if (audioItemInfo != null)
        {
            audioplayer.infoArtist = audioItemInfo.artist;
            audioplayer.infoAlbum = audioItemInfo.album;
            audioplayer.infoYear = audioItemInfo.year;
        }
        else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }

        // The comment is always cleared, and the description always comes from the item, not the
        // track info.
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;

        Audioplayer_1588605381_32ba5d22d9.access$5100(audioplayer);

        audioplayer.showingTrackInfo = true;

        Audioplayer_1588605381_32ba5d22d9.access$5500(audioplayer);

        audioplayer.showDialog(2);
    }
}
