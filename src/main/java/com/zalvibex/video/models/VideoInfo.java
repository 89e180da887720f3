/*
 * Adds an author to ItemInfo and makes the whole item Parcelable, so a video can travel between
 * screens inside an Intent. writeToParcel and CREATOR must handle the same five strings in the
 * same order: id, name, author, thumb, seq_id.
 */
package com.zalvibex.video.models;

import android.os.Parcel;
import android.os.Parcelable;

//视频信息，作为"videoInfo"在Intent中传递
public class VideoInfo extends ItemInfo implements Parcelable {
    private String author;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must be read at the same position in createFromParcel, or every later
        // value shifts into the wrong setter.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(author);
        dest.writeString(getThumb());
        dest.writeString(getSeq_id());
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            // Rebuilds the object with the no-argument constructor and then fills it in exactly
            // the order used by writeToParcel.
            VideoInfo info = new VideoInfo();
            info.setId(source.readString());
            info.setName(source.readString());
            info.setAuthor(source.readString());
            info.setThumb(source.readString());
            info.setSeq_id(source.readString());
            return info;
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @Override
    public String toString() {
        return "VideoInfo{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", author='" + author + '\'' +
                ", thumb='" + getThumb() + '\'' +
                ", seq_id='" + getSeq_id() + '\'' +
                '}';
    }
}
