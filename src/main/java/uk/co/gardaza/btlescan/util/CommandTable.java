/*
 * Builds a fixed table that maps three integer keys to two-element integer pairs, created once and
 * shared through getInstance.
 */
package uk.co.gardaza.btlescan.util;

import java.util.HashMap;

public class CommandTable {
	private static CommandTable ourInstance = new CommandTable();
	private HashMap<Integer, Integer[]> m_CommandTable;

	public static CommandTable getInstance() {
		return ourInstance;
	}

	private CommandTable() {
		m_CommandTable = new HashMap<Integer, Integer[]>();
		m_CommandTable.put(1, new Integer[]{1,1});
		m_CommandTable.put(2, new Integer[]{0,3});
		m_CommandTable.put(4, new Integer[]{2,1});
		
	}
	
	/**
	 * Keys other than 1, 2 and 4 return null, and the stored array itself is returned, not a copy.
	 */
	public Integer[] getValue(int key){
		return m_CommandTable.get(key);
	}
}
