package edu.nornedor.cit.idm.password;

// A node in a ternary search tree of dictionary words,
// where each node at depth K represents the Kth character of a word, if
// the word it leads to has length at least K.
// At any given depth, a set of sibling nodes represents all characters
// that could follow a path of length K
// [i.e., the first K characters of a word]


public final class DictionaryNode
{
	/**
	 * lokid and hikid hold siblings at this depth with smaller or larger characters, and eqkid
	 * leads to the next character. endOfWord can be set while eqkid is non-null, which happens
	 * when one word is a prefix of another.
	 */
	private char splitchar;
	private boolean endOfWord;
	private DictionaryNode lokid;
	private DictionaryNode eqkid;
	private DictionaryNode hikid;

	public DictionaryNode(char c)
	{
		splitchar = c;
	}

	public char getSplitChar()
	{
		return splitchar;
	}

	public void setSplitChar(char c)
	{
		splitchar = c;
	}

	public boolean isEndOfWord()
	{
		return endOfWord;
	}

	public void setEndOfWord(boolean flag)
	{
		endOfWord = flag;
	}

	public DictionaryNode getLokid()
	{
		return lokid;
	}

	public void setLokid(DictionaryNode ternarynode)
	{
		lokid = ternarynode;
	}

	public DictionaryNode getEqkid()
	{
		return eqkid;
	}

	public void setEqkid(DictionaryNode ternarynode)
	{
		eqkid = ternarynode;
	}

	public DictionaryNode getHikid()
	{
		return hikid;
	}

	public void setHikid(DictionaryNode ternarynode)
	{
		hikid = ternarynode;
	}
}
