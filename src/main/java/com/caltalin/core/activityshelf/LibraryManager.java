/*
 * Runs the library screen of the shelf activity: a pull-to-refresh list with one row per category,
 * and each row holds a pager of book cells laid out two rows by three columns per page. The
 * manager listens to the library model for category and book-range updates and to the shelf model
 * for download progress and reload requests, and it re-binds only the pages that are on screen.
 * setupLayout has to run first, because it fetches the models and views that every other method
 * uses; initializeLayout builds the adapters once the model is loaded. Thumbnails are decoded on a
 * background task into a shared memory cache and then pushed into cells on the UI thread. The
 * static categoriesAt list holds the first book index of each category's selected page, and it
 * decides which book ranges and which next thumbnail get requested.
 */
package com.caltalin.core.activityshelf;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.InterceptListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnHeaderScrollListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mediaparts.visionkit.R;
import com.nineoldandroids.view.ViewHelper;
import com.caltalin.core.application.Settings;
import com.caltalin.core.model.book.Book;
import com.caltalin.core.model.library.Category;
import com.caltalin.core.model.library.Coords;
import com.caltalin.core.model.library.LibraryModel;
import com.caltalin.core.model.library.LibraryModelDelegate;
import com.caltalin.core.model.library.ShelfBook;
import com.caltalin.core.model.shelf.ShelfLibraryDelegate;
import com.caltalin.core.model.shelf.ShelfModel;
import com.caltalin.core.resources.FileManager;
import com.caltalin.core.resources.Quality;
import com.caltalin.core.resources.ResourceClass;
import com.caltalin.core.resources.ResourceDefinition;
import com.caltalin.core.tools.ActivityUtils;
import com.caltalin.core.tools.Embed;
import com.caltalin.core.tools.EndAnimatorListener;
import com.caltalin.core.tools.MyAsyncTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as delegate for both models: the library model reports categories and book ranges and
 * asks which thumbnail to fetch next, and the shelf model reports progress, completion and reload
 * needs.
 */
public class LibraryManager implements LibraryModelDelegate, ShelfLibraryDelegate {
	Typeface typeface;
	ShelfActivity activity;

	/**
	 * Cell geometry from calculateCellWidth. Each cell is a third of the short screen side, and
	 * the padding is used only in landscape.
	 */
	int cellWidth;
	int cellPadding;
	boolean needsPadding;

	int dshort;
	int dlong;


	public LibraryModel model;
	public ShelfModel shelfModel;

	public PullToRefreshListView pullToRefreshView;
	public View loading;
	public View header;

	/**
	 * Indexed by category position, and each value is a book index that is always a multiple of
	 * total. onCategoriesUpdated rebuilds it with zeros, and the pager's page listener updates it.
	 */
	public static List<Integer> categoriesAt;

	public ListView list;
	public BaseAdapter adapter;

	
	//Image states
	Bitmap cloud;
	
	
	public static Parcelable state;
	
	public static boolean shouldRescroll = false;
	
	public static int listPosition = 0;
	
	boolean active = false;

	
	public int rows = 2;
	public int columns = 3;
	/**
	 * Computed once from the initial rows and columns (six); later changes to either field do not
	 * update it.
	 */
	public int total = rows*columns;
	
	/**
	 * Guards against adding the list header twice. It is cleared when the model unloads so the
	 * next initializeLayout adds the header again.
	 */
	boolean headerSet = false;
	
	
	View hackShelfItem;

	
	/**
	 * The cloud placeholder is decoded once here, and setNoImage reuses it for every cell that has
	 * no cover.
	 */
	public LibraryManager(ShelfActivity activity, Typeface typeface) {
		this.activity = activity;
		this.typeface = typeface;

		cloud = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cloud_icon);
	}
	
	/**
	 * Registers as library delegate before building anything. If the model is not loaded yet,
	 * onCategoriesUpdated later calls initializeLayout instead.
	 */
	public synchronized void setupLayout() {

		
		model = LibraryModel.getLibraryModel();
		model.setDelegate(this);
		
		calculateCellWidth();
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		pullToRefreshView = (PullToRefreshListView) activity.findViewById(R.id.Shelf_LibraryList);
		
		
		list = pullToRefreshView.getRefreshableView();
		loading = activity.findViewById(R.id.Shelf_LibraryLoading);		
		header = inflater.inflate(R.layout.library_header, list, false);
		
		
		ptrView = activity.findViewById(R.id.Shelf_PullToRefreshOverlay);
		ptrArrow = activity.findViewById(R.id.Shelf_PtrArrow);
		ptrFill = activity.findViewById(R.id.Shelf_PtrFillColor);
		// With the pivot on the left edge, the scaleX set in setPtr grows the fill bar from left
		// to right.
		ptrFill.setPivotX(0);
		
		resetPtr();
		
		ptrHeight = (int) activity.getResources().getDimension(R.dimen.header_height);

		
		if(model.loaded)
			initializeLayout();
		
		
		shelfModel = ShelfModel.getSharedModel();
		shelfModel.setLibraryDelegate(this);
	}

	/**
	 * Example: on a 1080x1920 screen, dshort is 1080 and dlong is 1920, so cellWidth is 360 and
	 * cellPadding is 140. In landscape, three cells of 360 plus 140 on each side fill the
	 * 1920-pixel width exactly.
	 */
	private void calculateCellWidth() {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		
		
		dshort = Math.min(metrics.widthPixels, metrics.heightPixels);
		dlong = Math.max(metrics.widthPixels, metrics.heightPixels);
		
		cellWidth = dshort/3;
		
		needsPadding = metrics.widthPixels > metrics.heightPixels;
		
		cellPadding = (dlong-dshort)/6;
	}
	
	/**
	 * Runs on the UI thread from setupLayout and onCategoriesUpdated. Each call creates a new list
	 * adapter and replaces the header, scroll and pull listeners.
	 */
	public void initializeLayout() {		
		TextView t = (TextView) header.findViewById(R.id.Shelf_ProfileHeaderLabel);
		t.setTypeface(typeface);
		
		

		// The banner title from settings overrides the profile name. The header click below
		// follows the same rule and also falls back to the banner URL when the profile has no URL.
		if(Settings.getSettings().getBannerInfoFromXml)
            t.setText(Settings.getSettings().bannerTitle);
		else
			t.setText(model.profile.name);
		
		if(!headerSet) {
			list.addHeaderView(header);
			headerSet = true;
		}
		
		if(!model.loaded) {
			list.setVisibility(View.INVISIBLE);
			loading.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);
			loading.setVisibility(View.INVISIBLE);
		}
		
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View hdr) {
				if(Settings.getSettings().getBannerInfoFromXml || model.profile.url == null) {
					if(Settings.getSettings().bannerUrl != null && Settings.getSettings().bannerUrl.length() > 0) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getSettings().bannerUrl));
						activity.startActivity(i);
					}
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.profile.url));
					activity.startActivity(i);
				}
			}
		});
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Reports at least one row, so an empty model still shows a single blank row
				// instead of an empty list.
				return Math.max(model.categories.size(), 1);
			}

			@Override
			public Object getItem(int id) {
				return model.categories.get(id);
			}

			@Override
			public long getItemId(int id) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The empty-model row is a bare view tagged NOTAG, and the check below refuses to
				// reuse such a view as a category row.
				if(model.categories.size() == 0) {
					convertView = new View(parent.getContext());
					convertView.setTag("NOTAG");
					return convertView;
				} else {
					final Category c = model.categories.get(position);
					View view;
					if(convertView == null || (convertView.getTag() != null && convertView.getTag().equals("NOTAG"))) {
						view = inflater.inflate(R.layout.library_item, list, false);
					} else
						view = convertView;
					final InterceptViewPager pager = (InterceptViewPager) view.findViewById(R.id.Shelf_LibraryPager);

					// Every bind of a row gives its pager a new adapter, with position captured
					// for the category it shows.
					pager.setAdapter(new PagerAdapter() {
						@Override
						public int getCount() {
							// Ceiling division of the book count by page size. Example: 7 books
							// with total 6 gives 1 + 1 = 2 pages, and 6 books gives exactly 1.
							return model.categories.get(position).count/total + (model.categories.get(position).count%total == 0 ? 0 : 1);
						}

						@Override
						public Object instantiateItem(View collection, int i) {

							View v = null;
							
							// Reuse a recycled page if available, otherwise build a new one
							if(!cachedAdapterViews.isEmpty())
								v = cachedAdapterViews.remove(0);
							else {
								v = inflater.inflate(R.layout.library_page, (ViewGroup) collection, false);
								
								LinearLayout first = ((LinearLayout)v.findViewById(R.id.Shelf_FirstRow));
								LinearLayout second = ((LinearLayout)v.findViewById(R.id.Shelf_SecondRow));
								
								// Each cell is tagged with its slot index, 0 to 2 on the first row
								// and columns + j (3 to 5) on the second. setupView and
								// getShelfItem find cells through these Integer tags.
								for(int j = 0; j < columns; j++) {
									View bk = inflater.inflate(R.layout.library_shelfitem, null, false);
									bk.setTag(j);
									first.addView(bk, j);
									LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) bk.getLayoutParams();
									p.width = cellWidth;
									if(needsPadding) {
										p.leftMargin = cellPadding;
										p.rightMargin = cellPadding;
										
									}
									bk.setLayoutParams(p);
									
									
									bk = inflater.inflate(R.layout.library_shelfitem, null, false);
									bk.setTag(columns+j);
									second.addView(bk, j);
									LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) bk.getLayoutParams();
									p1.width = cellWidth;
									if(needsPadding) {
										p1.leftMargin = cellPadding;
										p1.rightMargin = cellPadding;
									}
									bk.setLayoutParams(p1);
								}
							}
							
							ViewGroup second = (ViewGroup) v.findViewById(R.id.Shelf_SecondRow);
							Category c = model.categories.get(position);
							// A category with no more books than one row's worth collapses the
							// second row.
							if(c.count > columns)
								second.setVisibility(View.VISIBLE);
							else
								second.setVisibility(View.GONE);
							
							// setupView tags the page with its Coords, which lets updateView and
							// getShelfItem find it later.
							setupView(position, i, v, pager);

							((ViewPager) collection).addView(v, 0);

							return v;
						}

						@Override
						public void destroyItem(View collection, int position, Object view) {
							((ViewPager) collection).removeView((View) view);
							cachedAdapterViews.add((View) view);
						}

						@Override
						public boolean isViewFromObject(View view, Object object) {
							return view.equals(object);
						}
					});
					
					CirclePageIndicator ci = (CirclePageIndicator) view.findViewById(R.id.Shelf_LibraryPagerIndicator);
					ci.setViewPager(pager);
					
					// The indicator is shown only when the category needs more than one page.
					if(c.count <= total)
						ci.setVisibility(View.GONE);
					else
						ci.setVisibility(View.VISIBLE);
					
					
					// A throwaway cell measured with an unspecified spec gives the natural cell
					// height. The pager is sized to one or two of these heights, matching whether
					// the second row is visible.
					View bkView = inflater.inflate(R.layout.library_shelfitem, null, false);
					ViewGroup.LayoutParams par = pager.getLayoutParams();
					bkView.measure(0, 0);					
					
					
					if(c.count > columns)
						par.height = bkView.getMeasuredHeight() * 2;
					else
						par.height = bkView.getMeasuredHeight();
					
					pager.setLayoutParams(par);
					
					// Restores the page the user last chose. The stored value is a book index, so
					// dividing by total turns it back into a page, e.g. 12 / 6 = page 2.
					if(categoriesAt.size() > position)
						pager.setCurrentItem(categoriesAt.get(position)/total, false);
					
					
					// Page changes are received through the indicator, which is bound to this
					// pager above.
					ci.setOnPageChangeListener(new OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int state) { }
						@Override
						public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) { }
						@Override
						public void onPageSelected(int page) {
							if(Settings.getSettings().flurryStatisticEnabled) {
								HashMap<String, String> flurryEvent = new HashMap<String, String>();
								flurryEvent.put("id", model.categories.get(position).id);
								flurryEvent.put("name", model.categories.get(position).name);
								flurryEvent.put("target", "" + page);
								FlurryAgent.logEvent("category_section_changed", flurryEvent);
							}
							
							// Stores the first book index of the selected page, e.g. page 2 stores
							// 12, which moves getNextDownload's search window to that page.
							categoriesAt.set(position, page*total);
							
							Log.v("Library", "Should cache " + page + " pager: " + position);
							model.nextDownload();
						}
					});

					TextView t = (TextView) view.findViewById(R.id.Shelf_CategoryName);
					t.setTypeface(typeface);
					t.setText(c.name);
	
					
					return view;
				}
			}
		};
		
		list.setAdapter(adapter);
		list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView list, int first, int visibleCount, int totalCount) {
				
				// Asks the model for the next download only when the first visible row changes,
				// not on every scroll pixel.
				if(firstVisible != first) {
					firstVisible = first;
					model.nextDownload();
				}
			}
		});
		
		View v = new View(activity);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		v.setLayoutParams(p);
		v.setBackgroundColor(Color.YELLOW);
		
		OnRefreshListener<InterceptListView> l = new OnRefreshListener<InterceptListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<InterceptListView> refreshView) {
				// A refresh reloads the current user id. onCategoriesUpdated or onUpdateCancelled
				// then ends the refresh spinner.
				model.changeUserId(model.userId, false);				
			}
		};
		
		pullToRefreshView.setOnRefreshListener(l);
		
		pullToRefreshView.setMode(Mode.PULL_FROM_START);
		
		pullToRefreshView.setOnPullEventListener(new OnPullEventListener<InterceptListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<InterceptListView> refreshView, State state, Mode direction) {
				Log.v("PullDebug",  state.toString());

				// A pull shows the overlay and resets its arrow and fill; from then on the
				// header-scroll callback drives it.
				if(state == State.PULL_TO_REFRESH || state == State.OVERSCROLLING) {
					ptrState = PTR_PULL;
					ptrView.setVisibility(View.VISIBLE);
					resetPtr();
				}
				
				if(state == State.REFRESHING) {
					ptrState = PTR_RELEASE;
				}
			}
		});
		
		
		// While pulling, the overlay follows the header offset directly. While refreshing, the
		// offset is added to ptrHeight. When the header returns to zero after a refresh, the
		// overlay fades out over 200 ms and is then hidden with its alpha restored to full.
		pullToRefreshView.setOnHeaderScrollListener(new OnHeaderScrollListener() {
			@Override
			public void onHeaderScrolled(View layout, int value) {
				if(ptrState == PTR_PULL) {
					setPtr(value);
				}
				
				if(ptrState == PTR_RELEASE && value != 0)
					setPtr(ptrHeight+value);
				
				if(ptrState == PTR_RELEASE && value == 0) {
					ptrState = PTR_IDLE;
					
					ptrView.animate().alpha(0).setDuration(200)
						.setListener(new EndAnimatorListener() {
							@Override
							public void onAnimationEnd(Animator animation) {	
								ptrView.setAlpha(1);
								ptrView.setVisibility(View.INVISIBLE);
							}						
						}).start();
				}
			}
		});
	}
	
	
	public View ptrView;
	public View ptrArrow;
	public View ptrFill;
	public int ptrHeight;
	
	/**
	 * Values for ptrState: PTR_PULL while dragging, PTR_RELEASE while refreshing, PTR_IDLE
	 * otherwise.
	 */
	public static int PTR_PULL = 0;
	public static int PTR_RELEASE = 1;
	public static int PTR_IDLE = 2;
	
	public int ptrState = PTR_IDLE;
	
	public void resetPtr() {
		setPtr(0);
	}

	/**
	 * Arrow and fill react only to the upper half of the pull. Example with ptrHeight 100: a pull
	 * of 50 or less gives ratio 0, a pull of 75 gives 0.5 (arrow at -90 degrees, fill half width),
	 * and a pull of 100 or more clamps to -180 degrees and full fill.
	 */
	public void setPtr(int pull) {
		
		ViewGroup.LayoutParams p = ptrView.getLayoutParams();

		if(p.height - pull != ptrHeight)
    		p.height = pull;
		
		Log.v("PullDebug", "Pull: " + pull);
		ptrView.setLayoutParams(p);
		ptrView.requestLayout();
		ptrView.invalidate();
		
		float ratio = (float) Math.max(0, ((float)pull/ptrHeight -0.5)*2);
		ptrArrow.setRotation(Math.max(-180, -180*ratio));
		ptrFill.setScaleX(Math.min(ratio, 1.0f));
	}
	
	@Override
	public synchronized void onCategoriesUpdated(final LibraryModel model, boolean reload) {
		if(model.loaded) {
			
			//Ask for data
			categoriesAt = new ArrayList<Integer>();
			for(int i = 0; i < model.categories.size(); i++) {
				categoriesAt.add(0);
			}
			
			//Startup download for limited bulks
			for(int i = 0; i < categoriesAt.size(); i++) {
				Log.v("Library", "Ask 2: " + i + " from: " + categoriesAt.get(i) + " end " + Math.min(model.categories.get(i).count-1, categoriesAt.get(i) + total-1));
				// Requests the first page of each category, with the end clipped to the last book.
				// Example: with 4 books and total 6, books 0 to 3 are requested.
				model.receiveBooks(i, categoriesAt.get(i), Math.min(model.categories.get(i).count-1, categoriesAt.get(i) + total-1));
			}
						
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If pull-to-refresh is active: complete it
					if(pullToRefreshView.isRefreshing())
						pullToRefreshView.onRefreshComplete();
					
					// Rebuilds the adapter for the new categories, then starts thumbnail downloads
					// for what is now visible.
					initializeLayout();
					
					model.nextDownload();
				}
				
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An unloaded model tears the list down. headerSet is cleared so the next
					// initializeLayout adds the header again.
					list.setAdapter(null);
					list.removeHeaderView(header);
					headerSet = false;
					list.setVisibility(View.INVISIBLE);
					loading.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public synchronized void onCategoryUpdated(final LibraryModel model, final int category, final int begin, final int end, List<ShelfBook> ids) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				model.nextDownload();
				Log.v("Library", "Get: " + category + " from: " + begin + " end " + end + " id ");
				updateView(category, begin/total);
			}
		});
	}
	
	/**
	 * Does nothing for rows or pages that are not on screen. Pages are found by Coords tag through
	 * equals, so the match depends on how Coords compares.
	 */
	public void updateView(int category, int page) {
		View c = ActivityUtils.getLiveListChild(list, category);
		if(c != null) {
			final ViewPager pager = (ViewPager) c.findViewById(R.id.Shelf_LibraryPager);
			View v = pager.findViewWithTag(new Coords(category, page));
			
			if(v != null)
				setupView(category, page, v, pager);
		}
	}
	
	/**
	 * Binds one page of six cells. If any book slot within the category's array is still null, it
	 * requests that range and shows a spinner instead of the cells.
	 */
	public void setupView(int category, int page, View v, ViewPager pager) {
		
		Coords cr = new Coords(category, page);
		v.setTag(cr);
		
		Category c = model.categories.get(category);
		
		int from = page * total;
		
		boolean loaded = true;
		// The loop stops at the end of the books array, so a short last page counts as loaded when
		// all its present slots are filled.
		for(int i = 0; i < total && c.books.length > from + i; i++) {
			if(c.books[from+i] == null) {
				loaded = false;
				break;
			}
		}
			
		if(!loaded) {
			// The range is clipped to the category size. Example: from 12 with total 6 and 14
			// books requests 12 to 13.
			model.receiveBooks(category, from, Math.min(total+from-1, c.count-1));
			Log.v("Library", "Ask: " + category + " from: " + from + " end " + Math.min(total+from-1, c.count-1));
		}
		
		if(!loaded) {
			for(int i = 0; i < total; i++) {
				View bk = v.findViewWithTag(i);
				setNoImage(bk);
				bk.setVisibility(View.GONE);
				
				v.findViewById(R.id.Shelf_PageCircle).setVisibility(View.VISIBLE);
			}
			
		} else {
			v.findViewById(R.id.Shelf_PageCircle).setVisibility(View.INVISIBLE);
			
			for(int i = 0; i < total; i++) {
				View bk = v.findViewWithTag(i);
				
				// Slots past the last book are hidden, e.g. the last two cells of a page holding 4
				// books.
				if(from+i >= c.books.length) {
					setNoImage(bk);
					bk.setVisibility(View.GONE);
				}
				else {
					final ShelfBook book = c.books[from+i];
					
					
					// Uses a cached cover if there is one. Otherwise it shows the placeholder and
					// loads the cover in the background, and onImageCached fills it in later.
					Bitmap bitmap = MiniBitmapCache.getInstance().getBitmapFromMemCache(book.id);
					if(bitmap != null)
						setImage(bk, bitmap);
					else {
						setNoImage(bk);
						cacheImage(book.id);
					}

					bk.setVisibility(View.VISIBLE);
					TextView name = ((TextView)bk.findViewById(R.id.bookName));
					
					name.setText(book.name);
					name.setTypeface(typeface);
					
					ImageView savedIcon = (ImageView)bk.findViewById(R.id.ShelfItem_BookSavedIcon); 				
					
					if(shelfModel.savedBooks.contains(book.id))
						savedIcon.setVisibility(View.VISIBLE);
					else
						savedIcon.setVisibility(View.INVISIBLE);
					
					// A controller marked canReload swaps the download bar for the reload frame.
					if(shelfModel.activeBookControllers.containsKey(book.id) && shelfModel.activeBookControllers.get(book.id).canReload) {
						bk.findViewById(R.id.ShelfItem_DownloadBar).setVisibility(View.INVISIBLE);
						bk.findViewById(R.id.ShelfItem_ReloadFrame).setVisibility(View.VISIBLE);
					} else {
						bk.findViewById(R.id.ShelfItem_DownloadBar).setVisibility(View.VISIBLE);
						bk.findViewById(R.id.ShelfItem_ReloadFrame).setVisibility(View.INVISIBLE);
					}
					
					updateProgress(bk, book.id);

					bk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View cell) {
							// Tapping a cell hands the book id to the shelf model.
							shelfModel.addBookFromUrl(book.id);
						}
					});
				}	
			}
		}
		
		v.requestLayout();
		list.requestLayout();
	}
	/**
	 * Returns the shelf item view at the given coordinates, or null if it is not currently shown.
	 */
	public View getShelfItem(Coords c) {
		
		// Three lookups: the row by category, the page by Coords of category and page, and the
		// cell by slot tag. Example: book 8 with total 6 is page 1, slot 2.
		View view = ActivityUtils.getLiveListChild(list, c.category);
		if(view == null)
			return null;
		
		
		final ViewPager pager = (ViewPager) view.findViewById(R.id.Shelf_LibraryPager);
		if(pager == null) {
			Log.v("Error", "ViewPager error comment this and fix pls");
			return null;
		}
		
		Coords cc = new Coords(c.category, c.book/total);
		view = pager.findViewWithTag(cc);
		if(view == null)
			return null;
		
		view = view.findViewWithTag(c.book % total);
		
		return view;
	}
	
	/**
	 * Posted to the UI thread because progress callbacks may arrive from elsewhere. The active
	 * controller is checked before the updating one, and the bar stays visible only for an
	 * unfinished download that is not waiting for reload, with its maximum set to totalFiles.
	 */
	public void updateProgress(final View shelfitem, final String bookId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				View dp = shelfitem.findViewById(R.id.ShelfItem_DownloadBar);
				
				Book b = shelfModel.activeBookControllers.get(bookId);
				if(b != null && !b.completelyDownloaded && !b.canReload) {
					dp.setVisibility(View.VISIBLE);
					
					ProgressBar p = (ProgressBar) dp.findViewById(R.id.bookDownloadProgress);
					p.setMax(b.totalFiles);
					p.setProgress(b.pagesDownloaded);

				} else {				
					Book b1 = shelfModel.updatingBookControllers.get(bookId);
					if(b1 != null && !b1.completelyDownloaded && !b1.canReload) {
						dp.setVisibility(View.VISIBLE);
						
						ProgressBar p = (ProgressBar) dp.findViewById(R.id.bookDownloadProgress);
						p.setMax(b1.totalFiles);
						p.setProgress(b1.pagesDownloaded);		
						
					} else 
						dp.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	/**
	 * First visible list position seen by the scroll listener, kept so that nextDownload runs only
	 * on change.
	 */
	int firstVisible = 0;
	
	@Override
	public Coords getNextDownload(List<ResourceDefinition> delayed) {	
		int fp = list.getFirstVisiblePosition();
		
		if(--fp <= 0)
			fp = 0;
		int lp = list.getLastVisiblePosition(); 
		// A last position of zero or less, as before layout, widens the scan to every category.
		if(lp <= 0)
			lp = model.categories.size()-1;
		
		for(int i = fp; i <= Math.min(model.categories.size()-1, lp+3); i++) {
			
			// categoriesAt and the model's categories can differ in size between updates, so both
			// bounds are checked. Example: a start of 6 with 20 books scans books 6 to 17.
			if(i < categoriesAt.size() && i < model.categories.size())
				for(int j = categoriesAt.get(i); j < Math.min(total*2 + categoriesAt.get(i), model.categories.get(i).count); j++) {
			
					ShelfBook b = model.getBook(i, j);
					if(b != null && !model.downloadedThumbnails.contains(b.id)) {
						return new Coords(i, j);
					}
				}
		}

		return null;
	}
	
	@Override
	public void onShelfProgressUpdated(ShelfModel model, String bookId, boolean completed) {	
		List<Coords> coords = this.model.getBookCoords(bookId);
		for(Coords c : coords) {
			View target = getShelfItem(c);
			if(target != null)
				updateProgress(target, bookId);
			// A completed book's page is set up again, which shows its saved icon.
			if(completed)
				updateView(c.category, c.book/total);
		}
	}
	
	/**
	 * Lets the anonymous Runnable in onNeedsReload reach this manager's model, since this there
	 * means the Runnable.
	 */
	public LibraryManager self = this;
	
	@Override
	public void thumbnailDownloaded(String bookId) {
		cacheImage(bookId);
	}
	
	/**
	 * Builds a thumbnail resource request for page 0 and resolves it on a background task. The
	 * same definition object is changed step by step for each fallback, so the order of the checks
	 * matters.
	 */
	public void cacheImage(String bookId) {		
		final ResourceDefinition r = new ResourceDefinition();
		r.pageId = 0;
		r.rclass = ResourceClass.BOOKTHUMB;
		r.quality = Quality.THUMBNAIL;
		r.bookId = bookId;
		
		MyAsyncTask<Void, Void, Void> task = new MyAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void ... params) {
				
				// Fall back from thumbnail to page image, then to high quality image
				if(FileManager.getSharedManager().fileExists(r))
					cache(r);
				else {
					r.rclass = ResourceClass.IMAGE;
			
					if(FileManager.getSharedManager().fileExists(r))
						cache(r);
					
					else {
						r.quality = Quality.HIGH;

						if(FileManager.getSharedManager().fileExists(r))
							cache(r);
					}
				}
				
				return null;
			}
			
			protected void cache(final ResourceDefinition r) {
				// The memory cache is checked again first because another task may already have
				// decoded this book. Decoding is bounded to 180 by 240 dp.
				Bitmap b = MiniBitmapCache.getInstance().getBitmapFromMemCache(r.bookId);
				if(b == null)
					b = ActivityUtils.decodeBitmap(FileManager.getSharedManager().getInputStream(r), ActivityUtils.dpToPx(180), ActivityUtils.dpToPx(240));
				final Bitmap bb = b;
				
				if(bb != null) {
					// Only a successful decode is cached and shown; if no file matches, nothing
					// changes on screen.
					MiniBitmapCache.getInstance().addBitmapToMemoryCache(r.bookId, b);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onImageCached(r.bookId, bb);
						}
					});
				}
			}
		};

		task.asyncExecute();
	}

	
	/**
	 * getShelfItem returns null for positions off screen, and setImage ignores null.
	 */
	public void onImageCached(String bookId, Bitmap bitmap) {
		List<Coords> coords = model.getBookCoords(bookId);
		for(Coords c : coords) {
			View item = getShelfItem(c);
			setImage(item, bitmap);
		}
	}
	
	/**
	 * Defers fitting until the image view has a size. It scales the cover by the embed factor,
	 * centers it horizontally and aligns it to the bottom. The progress frame is sized to the
	 * drawn cover (one pixel wider), and the saved icon moves down by the empty space above the
	 * cover.
	 */
	public void setImage(View item, final Bitmap bitmap) {				
		if(item == null)
			return;
		
		final ImageView img = (ImageView) item.findViewById(R.id.bookCover);
	    img.setImageBitmap(bitmap);
	    img.setScaleType(ImageView.ScaleType.MATRIX);
	    
	    final View dp = item.findViewById(R.id.bookProgressFrame);
	    item.findViewById(R.id.ShelfItem_NoThumb).setVisibility(View.GONE);
	    
	    final View savedIcon = item.findViewById(R.id.ShelfItem_BookSavedIcon);
	    
	    final ViewGroup.LayoutParams lp = dp.getLayoutParams();
	    
	    // Fit the cover once the image view has been measured
	    img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	        @Override
	        public boolean onPreDraw() {
	    		Embed e = ActivityUtils.embed(img.getWidth(), img.getHeight(), bitmap.getWidth(), bitmap.getHeight()); 

	    		lp.width = Math.round(e.x)+1;
	    		lp.height = Math.round(e.y);
		        dp.setLayoutParams(lp);
		        dp.requestLayout();
	    		
		        Matrix m = new Matrix();
		     	m.setScale(e.factor, e.factor);
		     	m.postTranslate((img.getWidth()-e.x)/2, img.getHeight()-e.y);
		     	img.setImageMatrix(m);
		     
		     	ViewHelper.setTranslationY(savedIcon, (img.getHeight() - e.y));
		     	
		     	// Removes itself so the fit runs only once per setImage call.
		     	img.getViewTreeObserver().removeOnPreDrawListener(this);
	        return true;
	        }
	    });
	    
	    item.invalidate();
	}
	
	/**
	 * Undoes what setImage changed: the placeholder is centered, the saved icon offset is reset,
	 * and the progress frame returns to a fixed 130 dp width.
	 */
	public void setNoImage(View item) {
		item.findViewById(R.id.ShelfItem_NoThumb).setVisibility(View.VISIBLE);
		
		ImageView img = (ImageView) item.findViewById(R.id.bookCover);
		img.setImageBitmap(cloud);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewHelper.setTranslationY(item.findViewById(R.id.ShelfItem_BookSavedIcon), 0);
	    
	    View dp = item.findViewById(R.id.bookProgressFrame);
	    ViewGroup.LayoutParams lp = dp.getLayoutParams();
	    lp.width = ActivityUtils.dpToPx(130);
	    dp.setLayoutParams(lp);
        dp.requestLayout();
	}
	
	@Override
	public void onNeedsReload(ShelfModel model, final String bookId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				List<Coords> coords = self.model.getBookCoords(bookId);
				for(Coords c : coords) {
					
					View item = getShelfItem(c);
					if(item != null) {
						item.findViewById(R.id.ShelfItem_ReloadFrame).setVisibility(View.VISIBLE);
						item.findViewById(R.id.ShelfItem_DownloadBar).setVisibility(View.INVISIBLE);
						item.invalidate();
					}
				}
			}
		});
	}
	
	/**
	 * Pool of pager pages that destroyItem fills and instantiateItem drains, shared by all
	 * categories.
	 */
	List<View> cachedAdapterViews = new ArrayList<View>();

	
	/**
	 * Cell widths are recomputed, for example after rotation, so pooled pages built with old
	 * widths are dropped. Setting the adapter again re-binds all rows, and the saved list state
	 * keeps the scroll position.
	 */
	public void rebuild() {
		Parcelable p = list.onSaveInstanceState();
		cachedAdapterViews.clear();
		calculateCellWidth();
		list.setAdapter(adapter);
		list.onRestoreInstanceState(p);		
	}

	@Override
	public void onUpdateCancelled(LibraryModel libraryModel) {
		if(pullToRefreshView.isRefreshing())
			pullToRefreshView.onRefreshComplete();
	}
}
