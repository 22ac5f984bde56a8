package edu.nornedor.cit.idm.password;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A word list held as a ternary search tree of DictionaryNodes. Words are inserted from files
 * or streams (one word a line; blank lines are skipped), then build() makes the tree, which
 * search() walks. With useMedian() the words are sorted and added median first, so the tree
 * is balanced; with ignoreCase() words and searches are compared in lower case.
 */
public class Dictionary {

	private List<String> words = new ArrayList<String>();
	private DictionaryNode root = null;
	private boolean median = false;
	private boolean ignoreCase = false;

	public Dictionary() {
	}

	public void insert(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			insert(is);
		} finally {
			is.close();
		}
	}

	/** Reads the words; the stream is not closed. */
	public void insert(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0) {
				words.add(line);
			}
		}
	}

	/** The number of words inserted. */
	public int getCount() {
		return words.size();
	}

	public void useMedian() {
		median = true;
	}

	public void ignoreCase() {
		ignoreCase = true;
	}

	public void build() throws Exception {
		if (words.isEmpty()) {
			throw new Exception("Dictionary: no words to build from");
		}
		List<String> list = new ArrayList<String>(words.size());
		for (String w : words) {
			list.add(ignoreCase ? w.toLowerCase() : w);
		}
		root = null;
		if (median) {
			Collections.sort(list);
			addMedianFirst(list, 0, list.size() - 1);
		} else {
			for (String w : list) {
				add(w);
			}
		}
	}

	private void addMedianFirst(List<String> sorted, int lo, int hi) {
		if (lo > hi) {
			return;
		}
		int mid = (lo + hi) >>> 1;
		add(sorted.get(mid));
		addMedianFirst(sorted, lo, mid - 1);
		addMedianFirst(sorted, mid + 1, hi);
	}

	private void add(String word) {
		if (root == null) {
			root = new DictionaryNode(word.charAt(0));
		}
		DictionaryNode node = root;
		int i = 0;
		while (true) {
			char c = word.charAt(i);
			if (c < node.getSplitChar()) {
				if (node.getLokid() == null) {
					node.setLokid(new DictionaryNode(c));
				}
				node = node.getLokid();
			} else if (c > node.getSplitChar()) {
				if (node.getHikid() == null) {
					node.setHikid(new DictionaryNode(c));
				}
				node = node.getHikid();
			} else if (i + 1 < word.length()) {
				i++;
				if (node.getEqkid() == null) {
					node.setEqkid(new DictionaryNode(word.charAt(i)));
				}
				node = node.getEqkid();
			} else {
				node.setEndOfWord(true);
				return;
			}
		}
	}

	/** True if the whole of s is a word of the built dictionary. */
	public boolean search(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		if (ignoreCase) {
			s = s.toLowerCase();
		}
		DictionaryNode node = root;
		int i = 0;
		while (node != null) {
			char c = s.charAt(i);
			if (c < node.getSplitChar()) {
				node = node.getLokid();
			} else if (c > node.getSplitChar()) {
				node = node.getHikid();
			} else if (i + 1 < s.length()) {
				i++;
				node = node.getEqkid();
			} else {
				return node.isEndOfWord();
			}
		}
		return false;
	}
}
