/*
 * Builds one list row per landing page block: a title, an optional "more" link, and a wrapper
 * filled with item views laid out by the block type. getView binds a recycled or new holder, then
 * passes the block's items to one of three builders. These make a grid of four-image tiles, a grid
 * of single-image banners, or a horizontally scrolling, auto-playing image viewer. The grid
 * builders size their cells from blockWidth, which stays 0 until callers set it through
 * setBlockWidth. Every item click sets the landing page source and passes the item's URI to
 * URIHandler.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.unit.LandingPageItem;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.HorizontalImageViewer;

import java.util.ArrayList;
import java.util.List;

public class LandingPageBlockAdapter extends BaseAdapter {

	private static final String classTag = "LandingPageBlockAdapter";
	List<LandingPageBlock> lists;
	Activity mActivity;
	LayoutInflater mInflater;
	View banner;
	/**
	 * Available block width in pixels, which the grid builders divide among the columns; it stays
	 * 0 until setBlockWidth is called.
	 */
	int blockWidth = 0;
	/**
	 * Opaque black 100x100 bitmap made in the constructor, shown in a four-image view whose image
	 * loadImage did not put in place.
	 */
	Bitmap background;
	/**
	 * Static, so one value is shared by every adapter instance; it is in dp and converted to
	 * pixels where used. The constructor raises this and IMAGE_PADDING to 10 on tablets.
	 */
	protected static int GRID_VIEW_MARGIN = 3;
	protected static int IMAGE_PADDING = 3;

	public LandingPageBlockAdapter(Activity activity,
			List<LandingPageBlock> list, View bannerView) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		lists = list;
		banner = bannerView;

		// Paints the bitmap solid black once, so load4Image can reuse the same placeholder for
		// every image view.
		Rect rect = new Rect(0, 0, 100, 100);
		Bitmap bgBitmap = Bitmap.createBitmap(rect.width(), rect.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bgBitmap);
		int color = Color.argb(0xff, 0x00, 0x00, 0x00);

		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(rect, paint);
		background = bgBitmap;

		if (Device.isTablet(activity)) {
			GRID_VIEW_MARGIN = 10;
			IMAGE_PADDING = 10;
		}
	}

	public void setBanner(View bannerView) {
		banner = bannerView;
	}

	public void setBlockWidth(int width) {
		blockWidth = width;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LandingPageBlock block = lists.get(position);

		ViewHolder holder = null;

		if (convertView != null
				&& convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.landing_page_block, null);

			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.moreText = (TextView) convertView.findViewById(R.id.more);
			holder.landingPageWrapper = (LinearLayout) convertView
					.findViewById(R.id.landing_page_wrapper);

			convertView.setTag(holder);
		}

        // A recycled view already bound to a block with the same id is returned as is. This skips
        // rebuilding its children and restarting their image loads.
        if(holder.block != null && holder.block.getId() == block.getId()) {
            return convertView;
        }

		holder.block = block;

		if (block.getTitle() != null && block.getTitle().length() > 0) {
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleText.setText(block.getTitle());
		} else {
			holder.titleText.setVisibility(View.GONE);
		}

		// The more link shows only for a non-empty URI that does not contain noresponse. Its
		// listener captures this block, so rebinding the row replaces the target.
		if (block.getMoreURI() != null
				&& block.getMoreURI().length() != 0
				&& !block.getMoreURI().contains("noresponse")) {
			holder.moreText.setVisibility(View.VISIBLE);
			holder.moreText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					URIHandler.setFromSource(ActionLogger.Source.LANDING_PAGE);
					URIHandler.handleURI(block.getMoreURI(), mActivity);
				}
			});
		} else {
			holder.moreText.setVisibility(View.GONE);
		}

		// Each builder begins by clearing the wrapper, so rebinding a recycled row does not stack
		// new item views on old ones.
		if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockType4Images) {
			make4ImagesStyleItem(block, holder.landingPageWrapper,
					block.getLandingPageitemList());
		} else if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeBanner) {
			makeBannerStyleItem(block, holder.landingPageWrapper,
					block.getLandingPageitemList());
		} else if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeFullBanner) {
            makeFullWidthBannerStyleItem(block, holder.landingPageWrapper, block.getLandingPageitemList());
        }


		return convertView;
	}

    /**
     * Keeps only items with at least one image path and builds two parallel lists, image URLs and
     * their items, so the viewer's click index maps straight back to the item shown. On phones the
     * width is the window root view's width minus one margin, and the height is that width times
     * the block ratio. On tablets both sizes come from dimension resources.
     */
    protected void makeFullWidthBannerStyleItem(final LandingPageBlock block, LinearLayout container, final List<LandingPageItem> landingPageItemList) {
        container.removeAllViews();

        List<String> imageList = new ArrayList<String>();
        final List<LandingPageItem> imageItemList = new ArrayList<LandingPageItem>();

        for(LandingPageItem item : landingPageItemList) {
            if(item.getImgPathList().size() > 0) {
                imageItemList.add(item);

                // A phone screen of at most 1600 in both directions loads the _s.jpg variant of
                // the first path; tablets and larger screens load _m.jpg.
                if(!Device.isTablet(mActivity) && Device.getWidth() <= 1600 && Device.getHeight() <= 1600) {
                    imageList.add(item.getImgPathList().get(0) + "_s.jpg");
                } else {
                    imageList.add(item.getImgPathList().get(0) + "_m.jpg");
                }

            }
        }

        HorizontalImageViewer imageViewer = new HorizontalImageViewer(mActivity);
        imageViewer.setSinglePage(false);
        imageViewer.setZoomable(false);
        imageViewer.setTitleDisplay(false);
        imageViewer.setPageNumDisplay(false);
        imageViewer.setImagePadding(0);

        if(!Device.isTablet(mActivity)) {
            // Converts GRID_VIEW_MARGIN from dp to pixels: 3 dp at density 2 is 6 px. A 1080 px
            // root then gives width 1074 and, at ratio 0.5, a height of 537.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_VIEW_MARGIN, mActivity.getResources().getDisplayMetrics());
            int width = mActivity.getWindow().getDecorView().getRootView().getWidth() - margin;
            imageViewer.setImageWidth(width);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(width * block.getRatio()));
            imageViewer.setLayoutParams(params);

        }else {
            imageViewer.setImageWidth((int) mActivity.getResources().getDimension(R.dimen.landing_banner_width));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) mActivity.getResources().getDimension(R.dimen.landing_banner_height));
            imageViewer.setLayoutParams(params);
        }



        imageViewer.setCallback(new HorizontalImageViewer.HorizontalImageViewerCallback() {
            @Override
            public void HorizontalImageViewerDidClick(int index) {
                URIHandler.setFromSource(ActionLogger.Source.LANDING_PAGE);
                URIHandler.handleURI(imageItemList.get(index).getURI(), mActivity);
            }
        });

        imageViewer.init(mActivity, imageList, Enumeration.ResourceType.banner, "LANDINGPAGE_BANNER");
        imageViewer.loadImage();
        imageViewer.startAutoScroll();

        container.addView(imageViewer);

    }

    /**
     * Lays the items out in rows of block.getColumn() tiles, each showing up to four images, two
     * captions and a total. Tile width is blockWidth minus one margin per gap and at each edge,
     * split evenly: 1000 px, 3 columns and a 10 px margin give (1000 - 40) / 3 = 320.
     */
    protected void make4ImagesStyleItem(final LandingPageBlock block,
			LinearLayout container, List<LandingPageItem> landingPageItemList) {
		container.removeAllViews();

		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, GRID_VIEW_MARGIN, mActivity
						.getResources().getDisplayMetrics());

		int width = (blockWidth - (block.getColumn() + 1) * margin)
				/ block.getColumn();

		float ratio = block.getRatio();

		LinearLayout itemLayout = null;

		for (int i = 0; i < landingPageItemList.size(); i++) {

			final LandingPageItem item = landingPageItemList.get(i);
			// Starts a new horizontal row every column items, with the margin as top padding: 5
			// items in 2 columns make rows of 2, 2 and 1. Index 0 always takes this branch, so a
			// row exists before the first tile is added.
			if (i % block.getColumn() == 0) {
				itemLayout = new LinearLayout(mActivity);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setPadding(itemLayout.getPaddingLeft(), margin,
						itemLayout.getPaddingRight(),
						itemLayout.getPaddingBottom());
				container.addView(itemLayout);
			}

			RelativeLayout itemContainer = (RelativeLayout) mInflater.inflate(
					R.layout.landing_page_item_4imgs, null);

			// The tile is inflated without a parent, so adding it to the row here is what gives it
			// the LinearLayout params that are cast further down.
			itemLayout.addView(itemContainer);

			ImageView image1 = (ImageView) itemContainer
					.findViewById(R.id.item_img_view1);
			ImageView image2 = (ImageView) itemContainer
					.findViewById(R.id.item_img_view2);
			ImageView image3 = (ImageView) itemContainer
					.findViewById(R.id.item_img_view3);
			ImageView image4 = (ImageView) itemContainer
					.findViewById(R.id.item_img_view4);

			TextView title1 = (TextView) itemContainer
					.findViewById(R.id.title1);
			TextView title2 = (TextView) itemContainer
					.findViewById(R.id.title2);
			TextView total = (TextView) itemContainer
					.findViewById(R.id.total_view);
			
			LinearLayout row2 = (LinearLayout)itemContainer
					.findViewById(R.id.row2);
			// Puts one margin between the tile's first and second rows of images.
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)row2.getLayoutParams();
			params2.topMargin = margin;
			row2.setLayoutParams(params2);

			total.setText(item.getTotal() + "");
			title1.setText(item.getCaption1());
			title2.setText(item.getCaption2());

			// Indexes 0 to 3 choose which of the item's images each view shows; every view is
			// sized from the same tile width.
			load4Image(item, block, image1, 0, width);
			load4Image(item, block, image2, 1, width);
			load4Image(item, block, image3, 2, width);
			load4Image(item, block, image4, 3, width);

			RelativeLayout imageSection = (RelativeLayout) itemContainer
					.findViewById(R.id.image_section);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageSection
					.getLayoutParams();
			params.width = width;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Empty captions are hidden so they take no space in the tile.
			if (item.getCaption1().length() > 0) {
				title1.setVisibility(View.VISIBLE);
			} else {
				title1.setVisibility(View.GONE);
			}

			if (item.getCaption2().length() > 0) {
				title2.setVisibility(View.VISIBLE);
			} else {
				title2.setVisibility(View.GONE);
			}

			imageSection.setLayoutParams(params);

			LinearLayout.LayoutParams categoryItemParams = (LinearLayout.LayoutParams) itemContainer
					.getLayoutParams();
			// Only a left margin is set, so each tile follows the previous one by one margin,
			// matching the width formula above.
			categoryItemParams.setMargins(margin, 0, 0, 0);

			itemContainer.setLayoutParams(categoryItemParams);
			
			itemContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					URIHandler.setFromSource(ActionLogger.Source.LANDING_PAGE);
					URIHandler.handleURI(item.getURI(), mActivity);
				}
			});
		}

	}

	/**
	 * Starts loading one of the item's images, medium cover on tablets and small otherwise, and
	 * shows the black placeholder when loadImage returns false. The view is sized to half the tile
	 * width left after three 5 dp margins. At density 1, a 320 px tile gives (320 - 15) / 2 = 152
	 * px wide and 152 times the block ratio high.
	 */
	public void load4Image(final LandingPageItem item,
			final LandingPageBlock block, ImageView image, int index,
			int imageWidth) {
		final Enumeration.ResourceType source = Device.isTablet(mActivity) ? Enumeration.ResourceType.cover_m
				: Enumeration.ResourceType.cover_s;

		if (!item.loadImage(image, source, index,
				new ImageLoader.ImageLoaderCallback() {

					@Override
					public void ImageDidLoaded(String path, Bitmap bitmap,
							ImageView imageView) {
					}

					@Override
					public void ImageLoadFailed() {
					}
				})) {
			image.setImageBitmap(background);
		}

		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.LANDING_PAGE);
				URIHandler.handleURI(item.getURI(), mActivity);
			}
		});

		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, mActivity.getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
		int setedImageWidth = (imageWidth - 3 * margin) / 2;
		int setedImageHeight = (int) (setedImageWidth * block.getRatio());
		params.width = setedImageWidth;
		params.height = setedImageHeight;
		params.leftMargin = margin;
		// Only the second and fourth views get a right margin, so each pair of images has a margin
		// on the left, between them and on the right.
		if (image.getId() == R.id.item_img_view2
				|| image.getId() == R.id.item_img_view4)
			params.rightMargin = margin;

		image.setLayoutParams(params);
	}

	/**
	 * Resizes an image on message 1000, with the ImageView in obj and its height-to-width ratio
	 * times 1000 in arg1: arg1 750 gives 0.75. Width is half the parent's measured width after
	 * three 5 dp margins.
	 */
	Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				int margin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, mActivity
								.getResources().getDisplayMetrics());

				ImageView image = (ImageView) msg.obj;
				LinearLayout parentView = (LinearLayout) image.getParent();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
				float ratio = msg.arg1 / 1000f;
				int imageWidth = (parentView.getMeasuredWidth() - margin * 3) / 2;

				params.width = imageWidth;
				params.height = (int) (imageWidth * ratio);
				params.leftMargin = margin;
				if (image.getId() == R.id.item_img_view2
						|| image.getId() == R.id.item_img_view4)
					params.rightMargin = margin;
				image.setLayoutParams(params);
			}
		}
	};

	/**
	 * Builds a grid of single-image cells in rows of block.getColumn(), with the gap taken from
	 * IMAGE_PADDING rather than GRID_VIEW_MARGIN. All cells get the same size: 900 px, 2 columns
	 * and 6 px padding give (900 - 18) / 2 = 441 wide and 441 times the ratio high.
	 */
	protected void makeBannerStyleItem(final LandingPageBlock block,
			LinearLayout container, List<LandingPageItem> landingPageItemList) {
		container.removeAllViews();

		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, IMAGE_PADDING, mActivity
						.getResources().getDisplayMetrics());

		int width = (blockWidth - (block.getColumn() + 1) * margin)
				/ block.getColumn();
		int height = (int) (width * block.getRatio());

		LinearLayout itemLayout = null;
		for (int i = 0; i < landingPageItemList.size(); i++) {

			final LandingPageItem item = landingPageItemList.get(i);

			if (i % block.getColumn() == 0) {
				itemLayout = new LinearLayout(mActivity);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setPadding(itemLayout.getPaddingLeft(), margin,
						itemLayout.getPaddingRight(),
						itemLayout.getPaddingBottom());
				container.addView(itemLayout);
			}

			RelativeLayout itemContainer = (RelativeLayout) mInflater.inflate(
					R.layout.landing_page_item, null);
			// Left padding puts one gap before each cell, which the width formula above accounts
			// for.
			itemContainer.setPadding(margin, 0, 0, 0);

            ImageView imageView = (ImageView) itemContainer
                    .findViewById(R.id.item_img_view);

            TextView title1 = (TextView) itemContainer
                    .findViewById(R.id.title1);
            TextView title2 = (TextView) itemContainer
                    .findViewById(R.id.title2);

            if (item.getCaption1().length() > 0) {
                title1.setVisibility(View.VISIBLE);
            } else {
                title1.setVisibility(View.GONE);
            }

            if (item.getCaption2().length() > 0) {
                title2.setVisibility(View.VISIBLE);
            } else {
                title2.setVisibility(View.GONE);
            }

            title1.setText(item.getCaption1());
            title2.setText(item.getCaption2());

            boolean isLoaded;

			// No callback is passed; a false result puts the loading drawable in the view instead.
			if(Device.isTablet(mActivity)) {
			     isLoaded = item.loadImage(imageView, Enumeration.ResourceType.cover_m, 0, null);
            }else {
                isLoaded = item.loadImage(imageView, Enumeration.ResourceType.cover_s, 0, null);
            }

            if(!isLoaded) {
                imageView.setImageResource(R.drawable.loading_img);
            }

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					URIHandler.setFromSource(ActionLogger.Source.LANDING_PAGE);
					URIHandler.handleURI(item.getURI(), mActivity);
				}
			});

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width = width;
			params.height = height;

			imageView.setLayoutParams(params);

			itemLayout.addView(itemContainer);
		}
	}

	/**
	 * Cached child views of one block row, plus the block last bound to it, whose id getView
	 * compares to skip rebinding.
	 */
	public static class ViewHolder {
		public LandingPageBlock block;
		public TextView titleText;
		public TextView moreText;
		public LinearLayout landingPageWrapper;
	}
}
