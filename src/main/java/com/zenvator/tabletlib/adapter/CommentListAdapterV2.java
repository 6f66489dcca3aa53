/*
 * Binds a list of Comment objects to comment_item_left rows for a RecyclerView. onCreateViewHolder
 * inflates a row, and the ViewHolder constructor looks up its child views once. onBindViewHolder
 * then fills them from the Comment at each position and wires clicks that pass the comment's URIs
 * to URIHandler with USER_COMMENT as the source. The editable, canClickAvatar and currentUserID
 * settings and the public showSourceFrame flag are read on every bind. Likes update the Comment at
 * once while CommentAPI is called on a background thread. Avatar bitmaps come back through the
 * updateUI Handler. The Activity result is set to the CommentListAdapter code on any like toggle.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.api.CommentAPI;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.unit.User;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.TopAlignedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListAdapterV2 extends RecyclerView.Adapter<CommentListAdapterV2.ViewHolder> {

    /**
     * Holds the child views of one row, found once when the holder is created and reused on every
     * later bind of that holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Declared for parity with the list adapter's holder; binding reads the Comment from the
         * list, not from this field.
         */
        public Comment comment;
        public ImageView avatarImg;
        public TextView usernameTextView;
        public TextView datetimeTextView;
        public TextView commentTextView;
        public TextView booknameTextView;
        public TextView likeBtn;
        public TextView commentBtn;
        public View avatarLine;
        public View bottomMargin;
        public LinearLayout editPanel;
        public TopAlignedImageView sourceImage;
        public TextView sourceDescription;
        public RelativeLayout sourceFrame;

        public ViewHolder(View itemView) {
            super(itemView);
            avatarImg = (ImageView) itemView.findViewById(R.id.avatar_img);
            usernameTextView = (TextView) itemView.findViewById(R.id.username);
            datetimeTextView = (TextView) itemView.findViewById(R.id.datetime);
            commentTextView = (TextView) itemView.findViewById(R.id.comment_view);
            booknameTextView = (TextView) itemView.findViewById(R.id.bookname_view);
            likeBtn = (TextView) itemView.findViewById(R.id.like_btn);
            commentBtn = (TextView) itemView.findViewById(R.id.comment_btn);
            avatarLine = itemView.findViewById(R.id.avatar_img_line);
            bottomMargin = itemView.findViewById(R.id.bottom_margin);
            editPanel = (LinearLayout) itemView.findViewById(R.id.edit_panel);
            sourceImage = (TopAlignedImageView) itemView.findViewById(R.id.source_image);
            sourceDescription = (TextView) itemView.findViewById(R.id.source_description);
            sourceFrame = (RelativeLayout)itemView.findViewById(R.id.source_frame);
        }
    }

    Context mContext;
    Activity mActivity;
    LayoutInflater mInflater;
    List<Comment> lists;
    private static final String classTag = "CommentListAdapterV2";
    /**
     * Defaults: edit panel shown, avatars clickable, no current-user id. Set them before rows are
     * bound, since only later binds read them.
     */
    boolean editable = true;
    boolean canClickAvatar = true;
    String currentUserID = "";
    public boolean showSourceFrame = true;

    /**
     * Controls whether the edit panel is visible on each row.
     */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * When false, avatars get no profile listener and source links carry the current-user
     * parameters.
     */
    public boolean isCanClickAvatar() {
        return canClickAvatar;
    }

    public void setCanClickAvatar(boolean canClickAvatar) {
        this.canClickAvatar = canClickAvatar;
    }

    /**
     * The id appended as current_user_id to source links when avatars are not clickable.
     */
    public String getCurrentUserID() {
        return currentUserID;
    }

    public void setCurrentUserID(String currentUserID) {
        this.currentUserID = currentUserID;
    }

    public CommentListAdapterV2(Context context, Activity activity,
            List<Comment> lists) {
        this.mContext = context;
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(context);
        // The list is kept, not copied, so getItemCount and binds always see its current contents.
        this.lists = lists;
    }


    @Override
    public int getItemCount() {
        // Row count equals the list size; an empty list shows no rows.
        return lists.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 这个方法是创建自己的RecyclerView.ViewHolder
        ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_left, parent, false);
        // The row is inflated against the parent with attach false, so it receives the parent's
        // layout parameters while RecyclerView adds it itself.
        ViewHolder holder = new ViewHolder(root);
        return holder;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every visibility, text, image and listener is set on each bind, because a reused holder
        // still shows the previous comment's state.
        final Comment comment = lists.get(position);

        if(showSourceFrame){
            holder.sourceFrame.setVisibility(View.VISIBLE);
        } else {
            holder.sourceFrame.setVisibility(View.GONE);
        }

        holder.bottomMargin.setVisibility(View.VISIBLE);
        holder.avatarLine.setVisibility(View.VISIBLE);
        holder.commentTextView.setText(comment.getContent());
        // With no nickname, the current user's own comment reads details_nonickname_guest when not
        // logged in. Every other case, including other users' comments, reads details_nonickname.
        if (comment.getNickName() != null && comment.getNickName().length() > 0) {
            holder.usernameTextView.setText(comment.getNickName());
        } else {
            if (User.getUserID().equals(comment.getUserID())) {
                if (User.loggedin()) {
                    holder.usernameTextView
                            .setText(R.string.details_nonickname);
                } else {
                    holder.usernameTextView
                            .setText(R.string.details_nonickname_guest);
                }
            } else {
                holder.usernameTextView.setText(R.string.details_nonickname);
            }
        }

        holder.datetimeTextView.setText(comment.getDateDiffText());
        holder.commentTextView.setText(comment.getContent());

        // Opens the comment's own URI with "&no_update=true" appended; the reply-count button does
        // the same.
        holder.commentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
                URIHandler.handleURI(comment.getURI() + "&no_update=true",
                        mActivity);
            }
        });

        String templete = (String) mActivity.getResources().getText(
                R.string.comment_from_book);
        // Puts the source name in place of the "#####" placeholder in the comment_from_book
        // string.
        String bookText = templete.replace("#####", comment.getSourceName());
        holder.booknameTextView.setText(bookText);
        holder.booknameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the book name does nothing when the comment has no source URI.
                if (comment.getSourceURI() != null
                        && comment.getSourceURI().length() > 0) {
                    String appendURI = "";
                    // With avatars not clickable, the source link gets
                    // "&ignore_current_user=true&current_user_id=" plus currentUserID appended.
                    if (!canClickAvatar) {
                        appendURI = "&ignore_current_user=true&current_user_id="
                                + currentUserID;
                    }
                    URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
                    URIHandler.handleURI(comment.getSourceURI() + appendURI,
                            mActivity);
                }
            }
        });

        holder.sourceDescription.setText(comment.getSourceDescription());
        // Without a source image URL the image is cleared, so a reused holder does not keep the
        // previous comment's picture.
        if (comment.getSourceImageURL() != null
                && comment.getSourceImageURL().length() > 0) {
            ImageLoader.getInstance().displayOtherImage(
                    comment.getSourceImageURL(), holder.sourceImage, null);
        } else {
            holder.sourceImage.setTag(null);
            holder.sourceImage.setImageDrawable(null);
        }
        // Passes the source URI as is, without the empty check or current-user parameters used for
        // the book name.
        holder.sourceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
                URIHandler.handleURI(comment.getSourceURI(), mActivity);
            }
        });

        holder.likeBtn.setText("" + comment.getLikeCount());

        // The icon follows the Comment's liked flag: comment_liked_icon when liked,
        // comment_like_icon otherwise.
        if (comment.isUserLiked()) {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.comment_liked_icon, 0, 0, 0);
        } else {
            holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.comment_like_icon, 0, 0, 0);
        }

        holder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first, so the branch handles the new state. The listener
                // reads the final holder parameter, which is the holder bound when the listener
                // was set.
                comment.setUserLiked(!comment.isUserLiked());
                if (comment.isUserLiked()) {
                    // The API call runs on its own thread so the click does not wait; the count
                    // and icon below change at once, whatever the call returns.
                    new Thread() {
                        @Override
                        public void run() {
                            APIResult result = new APIResult();
                            switch (CommentAPI.likeComment(
                                    comment.getCommentID(), result)) {
                                case Success:
                                    updateUI.sendEmptyMessage(1000);
                                    break;
                                default:
                            }
                        }
                    }.start();
                    // A like adds one to the stored count, so a count of 4 shows 5.
                    comment.setLikeCount(comment.getLikeCount() + 1);
                    holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.comment_liked_icon, 0, 0, 0);
                    holder.likeBtn.setText("" + comment.getLikeCount());
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            APIResult result = new APIResult();
                            switch (CommentAPI.dislikeComment(
                                    comment.getCommentID(), result)) {
                                case Success:
                                    updateUI.sendEmptyMessage(1000);
                                    break;
                                default:
                            }
                        }
                    }.start();
                    // An unlike subtracts one only from counts of one or more: 0 stays 0, and 3
                    // becomes 2.
                    if (comment.getLikeCount() >= 1) {
                        comment.setLikeCount(comment.getLikeCount() - 1);
                    }
                    holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.comment_like_icon, 0, 0, 0);
                    holder.likeBtn.setText("" + comment.getLikeCount());
                }
                // Uses the list adapter's COMMENTLIST_UPDATED, which has the same value as this
                // class's constant.
                mActivity.setResult(CommentListAdapter.COMMENTLIST_UPDATED, new Intent());
            }
        });

        holder.commentBtn.setText("" + comment.getChildCount());
        holder.commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
                URIHandler.handleURI(comment.getURI() + "&no_update=true",
                        mActivity);
            }
        });

        // Shows the launcher icon cut to a circle as a placeholder until the avatar arrives.
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(),
                R.drawable.ic_launcher);
        bmp = ImageUtil.getCircleCutBitmap(bmp);
        holder.avatarImg.setImageBitmap(bmp);
        if (comment.getUserAvatar() != null
                && comment.getUserAvatar().length() > 0) {
            // On load the bitmap is cut to a circle and posted with what 2000 to updateUI, which
            // sets it on the returned ImageView. On failure the placeholder stays.
            ImageLoader.getInstance().displayOtherImage(
                    comment.getUserAvatar(), holder.avatarImg,
                    new ImageLoader.ImageLoaderCallback() {
                        @Override
                        public void ImageDidLoaded(String imageURL,
                                Bitmap bitmap, ImageView imageView) {
                            bitmap = ImageUtil.getCircleCutBitmap(bitmap);
                            Map<String, Object> payload = new HashMap<String, Object>();
                            payload.put("Bitmap", bitmap);
                            payload.put("ImageView", imageView);
                            Message msg = new Message();
                            msg.what = 2000;
                            msg.obj = payload;
                            updateUI.sendMessage(msg);
                        }

                        @Override
                        public void ImageLoadFailed() {
                        }
                    });
        }
        // Profile navigation is attached only when canClickAvatar is true.
        if (canClickAvatar) {
            holder.avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
                    URIHandler.handleURI(comment.getUserProfileUri(),
                            mActivity);
                }
            });
        }

        // The edit panel follows the editable flag on every bind.
        if (editable) {
            holder.editPanel.setVisibility(View.VISIBLE);
        } else {
            holder.editPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Only what == 2000 is acted on: it takes the ImageView and Bitmap from the map and sets the
     * image. The Handler is bound to the looper of the thread that constructs the adapter.
     */
    Handler updateUI = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 2000) {
                @SuppressWarnings("unchecked")
                Map<String, Object> response = (Map<String, Object>) msg.obj;
                ((ImageView) response.get("ImageView"))
                        .setImageBitmap((Bitmap) response.get("Bitmap"));
            }
        }
    };

    
    /**
     * Result codes for the hosting Activity, with the same values as in CommentListAdapter.
     */
    public static final int COMMENTLIST_UPDATED = 8992;
    public static final int COMMENTLIST_NO_UPDATE = 8991;
}
