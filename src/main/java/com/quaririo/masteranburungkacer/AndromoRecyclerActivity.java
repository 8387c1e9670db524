/*
 * Lists cursor rows in a vertical RecyclerView. onCreate attaches a single adapter, and swapCursor
 * later hands each new cursor to that adapter and redraws the whole list. The adapter reads the
 * title, description and pubdate columns by name for every row it binds.
 */
package com.quaririo.masteranburungkacer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the rows of a Cursor (title, description and date of each) in a RecyclerView, with the
 * content ad below it.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

	/**
	 * The adapter is created with the activity, so swapCursor can run at any time without a null
	 * check on the adapter.
	 */
	private final CursorRowAdapter adapter = new CursorRowAdapter();

	@Override
	protected void setContentView() {
		setContentView(R.layout.recycler_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}

	/** Shows the rows of the cursor; null empties the list. The cursor stays its loader's to close. */
	public void swapCursor(Cursor cursor) {
		adapter.cursor = cursor;
		// No per-row changes are reported, so every visible row is rebound from the new cursor.
		adapter.notifyDataSetChanged();
	}

	private static class CursorRowAdapter extends RecyclerView.Adapter<CursorRowAdapter.RowHolder> {
		Cursor cursor;

		static class RowHolder extends RecyclerView.ViewHolder {
			final TextView title;
			final TextView description;
			final TextView date;

			RowHolder(View view) {
				super(view);
				title = view.findViewById(R.id.title);
				description = view.findViewById(R.id.description);
				date = view.findViewById(R.id.date);
			}
		}

		@Override
		public int getItemCount() {
			// A closed cursor counts as empty, so the list shows nothing instead of reading from
			// it.
			return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_list_row, parent, false));
		}

		@Override
		public void onBindViewHolder(RowHolder holder, int position) {
			// Each bind moves the one shared cursor to the row's position, which getItemCount
			// keeps below the row count. A missing column makes getColumnIndexOrThrow throw
			// IllegalArgumentException.
			cursor.moveToPosition(position);
			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
			holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		}
	}
}
