/*
 * Binds a forum thread's mixed item list to a RecyclerView and picks each row's type from the
 * item's class: pager rows, posts, a reply box, thanks entries and deleted posts. The caller owns
 * the list and the adapter reads it live, so the caller mutates it and then notifies. Row widgets
 * report clicks through ThreadListener, and post links and images reach the same listener through
 * linkListener. Avatars reuse one prebuilt Glide request. The session cookie goes to forum-hosted
 * avatars, inline post images and the attachment thumbnail adapter.
 */
package com.drarania.mobilarian.thread;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.GlideUtil;
import com.drarania.mobilarian.common.LinkClickMovement;
import com.drarania.mobilarian.common.LinkTouchMovementMethod;
import com.drarania.mobilarian.common.Sentinel;
import com.drarania.mobilarian.common.UiUtils;
import com.drarania.mobilarian.common.html.HtmlImageGetter;
import com.drarania.mobilarian.common.html.UrlImageGetter;
import com.drarania.mobilarian.forum.Forum;
import com.drarania.mobilarian.forum.TopicSummary;
import com.drarania.text.HtmlHelper;

import java.util.ArrayList;
import java.util.List;

public class ThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * currentPage is fixed at construction and is 1-based, as bindPager's first-page test shows.
     * Only pageCount changes later, through setPageCount.
     */
    private int currentPage, pageCount;
    private Fragment activity;
    /**
     * Built once in the constructor and reused for every avatar, so each bind only supplies the
     * URL and the target view.
     */
    private RequestBuilder<Drawable> imageRequest;
    /**
     * The caller's list, held by reference. Indexes in it are adapter positions, sentinels and the
     * reply item included.
     */
    private List<Object> items;
    private ThreadListener listener;

    private String baseUrl, cookie;

    /**
     * Attached to every avatar request. Both callbacks return false, which lets Glide go on to
     * place the loaded or error drawable into the target itself.
     */
    private RequestListener imageListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Animated avatars only play a limited number of times
            if (resource instanceof GifDrawable) {
                ((GifDrawable) resource).setLoopCount(5);
            }
            return false;
        }
    };

    /**
     * Stores the inputs and builds the shared avatar request. It is circle-cropped, shows vec_user
     * while loading and on error, and caches the transformed image on disk.
     */
    public ThreadAdapter(Fragment activity, String baseUrl, String cookies, int currentPage, int pageCount, List<Object> items) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.cookie = cookies;
        this.currentPage = currentPage;
        this.pageCount = pageCount;
        this.items = items;
        imageRequest = GlideUtil.with(activity)
                .asDrawable()
                .listener(imageListener)
                .apply(RequestOptions.circleCropTransform())
                .apply(new RequestOptions().placeholder(R.drawable.vec_user).error(R.drawable.vec_user)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE));
    }

    /**
     * Passed to HtmlHelper when post content is rendered. resolve returns each span unchanged, and
     * link and image taps go to the ThreadListener, so setListener must have run first.
     */
    private HtmlHelper.SpanListener linkListener = new HtmlHelper.SpanListener() {
        @Override
        public Object resolve(String url, Object span) {
            return span;
        }

        @Override
        public void onLinkClick(String url) {
            listener.onLinkClick(url);
        }

        @Override
        public void onImageClick(String url, int start, int end) {
            listener.onImageClick(url, start, end);
        }
    };

    /**
     * Pager row with previous, page and next buttons. All three share one handler that reports the
     * tapped view's id, so the receiver tells them apart by id.
     */
    class PagerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button prevButton, pageButton, nextButton;

        public PagerHolder(View itemView) {
            super(itemView);
            prevButton = (Button) itemView.findViewById(R.id.btn_prev);
            prevButton.setOnClickListener(this);
            pageButton = (Button) itemView.findViewById(R.id.btn_page);
            pageButton.setOnClickListener(this);
            // OR-ing adds the underline while keeping the button's existing paint flags.
            pageButton.setPaintFlags(pageButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            nextButton = (Button) itemView.findViewById(R.id.btn_next);
            nextButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onPagerButtonClick(v.getId());
        }
    }

    /**
     * Post row. Its thumbnail strip is a horizontal RecyclerView whose adapter is created once per
     * holder and is fed from attachmentUrls on each bind.
     */
    class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AttachmentAdapter.ItemClickListener {
        private FrameLayout avatarFrame;
        private TextView date, rank, content, posterName, lastEditText;
        private ImageView avatar;
        private ImageButton moreButton;
        private LinearLayout border, attachmentsLayout, attachmentFilesLayout;
        private TextView attachmentCount, attachmentFilesText;
        private RecyclerView attachmentsView;
        private AttachmentAdapter attachmentAdapter;
        /**
         * Owned by this holder and given to the AttachmentAdapter at construction. setAttachments
         * refills it in place rather than replacing it, then notifies.
         */
        private ArrayList<String> attachmentUrls = new ArrayList<>();

        public PostHolder(View view) {
            super(view);
            avatarFrame = (FrameLayout) view.findViewById(R.id.fl_avatar);
            avatarFrame.setOnClickListener(this);
            date = (TextView) view.findViewById(R.id.tv_date);
            rank = (TextView) view.findViewById(R.id.tv_rank);
            content = (TextView) view.findViewById(R.id.tv_content);
            content.setMovementMethod(new LinkTouchMovementMethod());
            posterName = (TextView) view.findViewById(R.id.tv_postBy);
            posterName.setOnClickListener(this);
            avatar = (ImageView) view.findViewById(R.id.iv_image);
            lastEditText = (TextView) view.findViewById(R.id.tv_last_edit);
            border = (LinearLayout) itemView.findViewById(R.id.ll_border);
            moreButton = (ImageButton) view.findViewById(R.id.ib_more);
            moreButton.setOnClickListener(this);
            attachmentCount = (TextView) view.findViewById(R.id.tv_att_images_count);
            attachmentsLayout = (LinearLayout) view.findViewById(R.id.ll_att_images);
            attachmentsView = (RecyclerView) view.findViewById(R.id.rv_attachments);
            attachmentsView.setHasFixedSize(true);
            attachmentsView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            attachmentsView.setItemAnimator(new DefaultItemAnimator());
            attachmentAdapter = new AttachmentAdapter(activity, cookie, attachmentUrls);
            attachmentAdapter.setOnItemClickListener(this);
            attachmentsView.setAdapter(attachmentAdapter);
            attachmentFilesLayout = (LinearLayout) view.findViewById(R.id.ll_att_files);
            attachmentFilesText = (TextView) view.findViewById(R.id.tv_att_files);
            attachmentFilesText.setMovementMethod(LinkClickMovement.getInstance(baseUrl));
        }

        /**
         * Example: binding a post with two thumbnails leaves exactly those two URLs, whatever the
         * recycled holder held before.
         */
        public void setAttachments(List<String> urls) {
            attachmentUrls.clear();
            attachmentUrls.addAll(urls);
            attachmentAdapter.notifyDataSetChanged();
        }

        @Override
        public void onAttachmentClick(int position) {
            // Reports the tapped thumbnail index together with the full list it indexes into.
            listener.onAttachmentsClick(position, attachmentUrls);
        }

        @Override
        public void onClick(View v) {
            // The poster name and the avatar frame lead to the same callback. Positions come from
            // getAdapterPosition at click time, not from bind time.
            switch (v.getId()) {
                case R.id.tv_postBy:
                case R.id.fl_avatar:
                    listener.onPosterClick(getAdapterPosition());
                    break;
                case R.id.ib_more:
                    listener.onMoreClick(v, getAdapterPosition());
                    break;
            }
        }

        /**
         * Empties the list without notifying the strip; bindPost hides the strip every time it
         * calls this.
         */
        public void clearAttachments() {
            if (attachmentUrls != null) {
                attachmentUrls.clear();
            }
        }
    }

    /**
     * Reply box row; its EditText holds the typed reply.
     */
    class ReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EditText replyText;
        private ImageButton sendButton;

        public ReplyHolder(View itemView) {
            super(itemView);

            replyText = (EditText) this.itemView.findViewById(R.id.et_content);
            sendButton = this.itemView.findViewById(R.id.iv_send);
            sendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Hides the keyboard first, then reports the row position and the current text. The
            // box is not emptied here; clearReplyText does that later.
            UiUtils.hideKeyboard(replyText);
            listener.onReplySend(getAdapterPosition(), replyText.getText().toString());
        }
    }

    /**
     * Thanks row; its View button reports the row position, where a Forum item sits.
     */
    class ThanksHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Button viewButton;
        private TextView title;

        public ThanksHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            viewButton = (Button) itemView.findViewById(R.id.btn_view);
            viewButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onThanksClick(getAdapterPosition());
        }
    }

    /**
     * Deleted-post row, with no click handling.
     */
    class DeletedHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView date;
        private TextView content;

        public DeletedHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            content = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 6: pager, 8: reply box, 9: thanks, 10: deleted post, 4: post
    @Override
    public int getItemViewType(int position) {
        // The checks run in this order, and anything unmatched, PostItem included, falls to type
        // 4. Example: [Sentinel, PostItem, PostItem, Sentinel, ReplyItem] gives 6, 4, 4, 6, 8.
        if (items.get(position) instanceof Sentinel) {
            return 6;
        } else if (items.get(position) instanceof ReplyItem) {
            return 8;
        } else if (items.get(position) instanceof Forum) {
            return 9;
        } else if (items.get(position) instanceof TopicSummary) {
            return 10;
        }
        return 4;
    }

    /**
     * Returns the list index of the post whose id equals pid, or -1 when none matches; as a side
     * effect it marks that post selected so bindPost draws the selected border.
     */
    public int findPosition(String pid) {
        // index counts every item, not just posts, so the result is an adapter position. Example:
        // in [Sentinel, post_7, post_9], asking for post_9 returns 2. The first match wins, and
        // nothing here clears an earlier selection.
        int index = 0;
        for (Object item : items) {
            if (item instanceof PostItem) {
                PostItem post = (PostItem) item;
                if (post.getPostId().equals(pid)) {
                    post.setSelected(true);
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must mirror getItemViewType. Each type number picks its layout and holder, and any other
        // number, 4 included, inflates a post row.
        if (viewType == 6) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pager, parent, false);
            return new PagerHolder(rootView);
        } else if (viewType == 8) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply, parent, false);
            return new ReplyHolder(rootView);
        } else if (viewType == 9) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thanks, parent, false);
            return new ThanksHolder(rootView);
        } else if (viewType == 10) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deleted, parent, false);
            return new DeletedHolder(rootView);
        }
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostHolder(rootView);
    }

    private void bindPager(PagerHolder holder, int position) {
        holder.pageButton.setText(new SpannableString("Page " + currentPage + " of " + pageCount));
        // Example: page 1 of 4 hides only previous, 4 of 4 hides only next, and 1 of 1 hides both.
        // INVISIBLE keeps the hidden button's space in the layout.
        if (currentPage == 1) {
            holder.prevButton.setVisibility(View.INVISIBLE);
        } else {
            holder.prevButton.setVisibility(View.VISIBLE);
        }
        if (currentPage == pageCount) {
            holder.nextButton.setVisibility(View.INVISIBLE);
        } else {
            holder.nextButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing unless the row holds a PostItem. Each view below is set in both branches of its
     * check because holders are recycled across posts.
     */
    private void bindPost(PostHolder holder, int position) {
        if (items.get(position) instanceof PostItem) {
            PostItem post = (PostItem) items.get(position);
            holder.posterName.setText(post.getAuthor());
            // The rank becomes badge HTML and then styled text.
            holder.rank.setText(Html.fromHtml(UiUtils.buildStaffBadges(post.getRank())));
            String img = post.getAvatarUrl();
            // An empty avatar URL means none; the placeholder is set directly so a recycled
            // holder does not keep the previous poster's image.
            if (!img.equals("")) {
                // The cookie is sent with an avatar request to the forum so the image loads with the
                // same session as the page; other hosts get no cookie.
                imageRequest.load(img.startsWith(baseUrl) ? new GlideUrl(img, new LazyHeaders.Builder().addHeader("Cookie", cookie).build()) : img)
                        .into(holder.avatar);
            } else {
                holder.avatar.setImageDrawable(holder.avatar.getContext().getResources().getDrawable(R.drawable.vec_user));
            }

            // Renders the post HTML. Inline images are fetched by a UrlImageGetter that carries
            // the session cookie, and link and image taps go to linkListener.
            holder.content.setText(HtmlHelper.fromHtml(holder.content.getContext(), post.getContent(), 256,
                    new UrlImageGetter(holder.content, cookie), null, linkListener, currentPage, position));

            holder.date.setText(post.getDate());
            holder.lastEditText.setText(post.getLastEdited());

            // Example: three thumbnails set the label to 3 Attached Thumbnails: and show the
            // strip. None clears the list and removes the strip with GONE.
            if (post.getThumbnails().size() > 0) {
                holder.attachmentCount.setText(post.getThumbnails().size() + " Attached Thumbnails:");
                holder.setAttachments(post.getThumbnails());
                holder.attachmentsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.clearAttachments();
                holder.attachmentsLayout.setVisibility(View.GONE);
            }

            // An empty attachedFiles string means no files. Otherwise it is HTML, shown in the
            // text view that was given a LinkClickMovement built from baseUrl.
            if (!post.getAttachedFiles().equals("")) {
                holder.attachmentFilesLayout.setVisibility(View.VISIBLE);
                holder.attachmentFilesText.setText(Html.fromHtml(post.getAttachedFiles(), new HtmlImageGetter(holder.content), null));
            } else {
                holder.attachmentFilesLayout.setVisibility(View.GONE);
            }

            // Selected is set by findPosition, so only the post scrolled to gets the highlighted
            // border.
            if (post.isSelected()) {
                holder.border.setBackgroundResource(R.drawable.border_selected);
            } else {
                holder.border.setBackground(null);
            }
        }
    }

    private void bindReply(final ReplyHolder holder, int position) {
        if (items.get(position) instanceof ReplyItem) {
            final ReplyItem state = (ReplyItem) items.get(position);
            // The box is refilled from the ReplyItem on every bind. The enabled flag, set by the
            // fragment's scrollToReply, is cleared right after use, so later rebinds neither
            // refocus nor move the cursor.
            holder.replyText.setText(state.getText());
            // Focus the reply box and show the keyboard once when requested
            if (state.isEnabled()) {
                holder.replyText.setSelection(state.getText().length());
                holder.replyText.requestFocus();
                // Showing the keyboard goes on the view's message queue, so it runs after the
                // focus request has been handled.
                holder.replyText.post(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showKeyboard(holder.replyText);
                    }
                });
                state.setEnabled(false);
            }
        }
    }

    /**
     * Only the title is shown; the fragment reads the Forum's description when View is tapped.
     */
    private void bindThanks(ThanksHolder holder, int position) {
        if (items.get(position) instanceof Forum) {
            Forum thanks = (Forum) items.get(position);
            holder.title.setText(thanks.getTitle());
        }
    }

    /**
     * Puts the item's title in the date view, the summary as HTML in the title view and the extra
     * text as HTML in the content view.
     */
    private void bindDeleted(DeletedHolder holder, int position) {
        if (items.get(position)instanceof TopicSummary){
            TopicSummary deleted = (TopicSummary) items.get(position);
            holder.date.setText(deleted.getTitle());
            holder.title.setText(Html.fromHtml(deleted.getSummary()));
            holder.content.setText(Html.fromHtml(deleted.getExtra()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder's class, which onCreateViewHolder chose from the view type;
        // each bind method then rechecks the item's class.
        if (holder instanceof PagerHolder) {
            bindPager((PagerHolder) holder, position);
        } else if (holder instanceof PostHolder) {
            bindPost((PostHolder) holder, position);
        } else if (holder instanceof ReplyHolder) {
            bindReply((ReplyHolder) holder, position);
        } else if (holder instanceof ThanksHolder) {
            bindThanks((ThanksHolder) holder, position);
        } else if (holder instanceof DeletedHolder){
            bindDeleted((DeletedHolder) holder, position);
        }

    }

    /**
     * Must be called before any row is clicked or a link is tapped, since every holder and
     * linkListener call into it.
     */
    public void setListener(ThreadListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the total. It rebinds positions 0 and size - 1, and bindPager reads pageCount
     * at bind time, so a pager row at either spot shows the new total.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        notifyItemChanged(0);
        notifyItemChanged(items.size() - 1);
    }

    /**
     * Does nothing unless the row holds a ReplyItem. Otherwise it empties the stored text and
     * rebinds, so bindReply writes the empty text into the box.
     */
    public void clearReplyText(int position) {
        if (items.get(position) instanceof ReplyItem) {
            ((ReplyItem) items.get(position)).setText("");
            notifyItemChanged(position);
        }
    }

    /**
     * Events raised by the rows and links. Positions are adapter positions taken at click time.
     */
    public interface ThreadListener {
        public void onPagerButtonClick(int id);

        public void onReplySend(int threadId, String body);

        public void onAttachmentsClick(int position, ArrayList<String> urls);

        public void onMoreClick(View view, int position);

        public void onLinkClick(String url);

        public void onImageClick(String url, int start, int end);

        public void onPosterClick(int position);

        public void onThanksClick(int position);
    }
}
