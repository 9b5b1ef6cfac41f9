/*
 * setReorderItems must be called before the view is built, because onCreateView copies that list
 * into the adapter and a null list throws there. Drops rearrange only the adapter's copy, which
 * survives view rebuilds, so an unsaved order lasts for the life of the fragment instance. Save
 * copies that order back into the caller's list object in place.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.obnolio.utilcommons.domain.interfaces.INameable;
import ru.obnolio.viewcommons.views.draglistview.DragSortListView;

/**
 * Drag-to-reorder dialog. Save puts the new order into the caller's list and passes it and the
 * caller's tag to the listener; Cancel leaves the caller's list as it was.
 */
public class ReorderFragment<I extends INameable> extends DialogFragment {
		private List<I> reorderItems;
		private ReorderListener<I> listener;
		/**
		 * Opaque value returned unchanged in successReorder.
		 */
		private Object tag;

		private ReorderItemsAdapter adapter;

		private DragSortListView.DropListener onDrop =
				new DragSortListView.DropListener() {
						@Override
						public void drop(int from, int to) {
								// The item is read before removal and the insert index applies to
								// the shortened list: [A,B,C] with drop(0,2) takes A, leaves
								// [B,C], then gives [B,C,A].
								I item = adapter.getItem(from);
								// The adapter holds a copy of the list given to setReorderItems,
								// so moves reach the caller's list only on Save.
								adapter.getItems().remove(from);
								adapter.getItems().add(to, item);
								adapter.notifyDataSetChanged();
						}
				};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				getDialog().setTitle(R.string.reorder_title);
				View view = inflater.inflate(R.layout.reorder_layout, container, false);

				view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Clearing and refilling keeps the caller's list object, so
								// references held elsewhere see the new order even without a
								// listener.
								reorderItems.clear();
								reorderItems.addAll(adapter.getItems());
								if (listener != null) {
										listener.successReorder(reorderItems, tag);
								}
								dismiss();
						}
				});
				view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								dismiss();
						}
				});

				DragSortListView list = (DragSortListView) view.findViewById(R.id.list);

				// Built once from a copy, so the drop handler never touches the caller's list
				// directly.
				if (adapter == null) {
						adapter = new ReorderItemsAdapter(new ArrayList<I>(reorderItems));
				}
				list.setAdapter(adapter);
				list.setDropListener(onDrop);

				return view;
		}

		public void setListener(ReorderListener<I> listener) {
				this.listener = listener;
		}

		public void setReorderItems(List<I> items) {
				this.reorderItems = items;
		}

		public void setTag(Object tag) {
				this.tag = tag;
		}

		private class ReorderItemsAdapter extends BaseAdapter {
				private List<I> items;

				public ReorderItemsAdapter(List<I> items) {
						this.items = items;
				}

				@Override
				public int getCount() {
						return items.size();
				}

				@Override
				public I getItem(int position) {
						return items.get(position);
				}

				@Override
				public long getItemId(int position) {
						return position;
				}

				public List<I> getItems() {
						return items;
				}

				@Override
				public View getView(int position, View row, ViewGroup parent) {
						// Inflates a fresh row on every call, ignoring the recycled row and
						// passing no parent.
						View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reorder_simple_list_item, null);
						TextView nameTV = (TextView) view.findViewById(R.id.name);
						I item = getItem(position);
						nameTV.setText(item.getName());
						return view;
				}
		}

		/**
		 * Receives the caller's own list after its order is replaced, plus the tag given to
		 * setTag.
		 */
		public static interface ReorderListener<I extends INameable> {
				public void successReorder(List<I> items, Object tag);
		}
}
