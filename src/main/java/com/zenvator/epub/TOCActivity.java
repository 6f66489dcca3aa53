/*
 * The activity reads Constants.book, so a book must be open before it starts. A depth-first walk
 * of the table of contents fills two parallel lists, so list row i is reference i.
 */
package com.zenvator.epub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvator.epubreader.R;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

/**
 * Lists the open book's table of contents, sub-entries indented under their parents. A tap
 * returns the entry's href (with its #fragment, if any) as extra HREF.
 */
public class TOCActivity extends Activity {
	/**
	 * Parallel to titles: row position i maps to references[i].
	 */
	private final List<TOCReference> references = new ArrayList<TOCReference>();
	private final List<String> titles = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_toc);
		addEntries(Constants.book.getTableOfContents().getTocReferences(), "");

		ListView toc = (ListView) findViewById(R.id.toc);
		toc.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		toc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// getCompleteHref keeps the #fragment, so the caller can jump to a point inside
				// the file.
				data.putExtra("HREF", references.get(position).getCompleteHref());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Walks in pre-order, adding each entry before its children and four more spaces per level,
	 * e.g. chapter "A" with child "B" gives rows "A" and "    B".
	 */
	private void addEntries(List<TOCReference> entries, String indent) {
		for (TOCReference entry : entries) {
			references.add(entry);
			titles.add(indent + entry.getTitle());
			addEntries(entry.getChildren(), indent + "    ");
		}
	}
}
