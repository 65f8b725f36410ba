/*
 * Tests FileUtil.TreeNode and TreeListView directly. sample builds a tree with addChild and
 * numbers it with refreshIndex, depth-first, so the hidden root is 0 and B is 6. The tests cover
 * the JSON round trip, the rows that loadTree and toggleNode show, the row arithmetic of getNodeAt
 * and getPosition, and how refreshIndex drops nodes whose parent link was cleared.
 */
package com.jalbevex.treememo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tree model the tree screens rest on: the JSON the list reads and writes, and the numbering of nodes and rows. */
@RunWith(RobolectricTestRunner.class)
public class TreeModelTest {

	/** root(0) → 뿌리(1), [+] A(2) { a1(3), [+] a2(4) { x(5) } }, B(6), numbered as the tree jobs do. */
	static FileUtil.TreeNode sample() {
		FileUtil.TreeNode root = new FileUtil.TreeNode();
		root.addChild("뿌리(Root)");
		FileUtil.TreeNode a = root.addChild("[+] A");
		a.addChild("a1");
		a.addChild("[+] a2").addChild("x");
		root.addChild("B");
		// findById in the tests relies on the numbers assigned here.
		root.refreshIndex();
		return root;
	}

	static TreeListView listOn(AppRun run) {
		return new TreeListView(run.app, run.app.mainLayout, 300, 400, 0, false);
	}

	@Test
	public void jsonRoundTripKeepsOrderTagsAndNumbers() {
		AppRun run = AppRun.agreed();
		TreeListView list = listOn(run);
		FileUtil.TreeNode tree = sample();
		tree.findById(3).setText("a1 [draft]"); // a bracket in a title is text, not structure
		String json = list.toJson(tree);
		FileUtil.TreeNode back = list.parseTree(json);
		// Comparing both serialisations checks order, tags and ids at once; titles with brackets
		// survive the parse.
		assertEquals(list.toJson(tree), list.toJson(back));
		// The parsed hidden root gets index 0 and is expanded, so its children show as rows.
		assertEquals(0, back.index);
		assertTrue(back.expanded);
		FileUtil.TreeNode x = back.findById(5);
		assertEquals("x", x.getText());
		assertEquals("[+] a2", x.parent.getText());
		// Depth counts from the hidden root: A is 1, a2 is 2, x is 3.
		assertEquals(3, x.depth);
		assertEquals("B", back.findById(6).getText());
		assertNull(list.parseTree(""));
		assertNull(list.parseTree(null));
	}

	@Test
	public void loadTreeShowsChildrenOfExpandedNodesAndToggleFolds() {
		AppRun run = AppRun.agreed();
		TreeListView list = listOn(run);
		FileUtil.TreeNode tree = sample();
		list.rootNode = tree;
		tree.findById(2).expanded = true;
		tree.findById(4).expanded = true;
		list.loadTree(list.toJson(tree));
		// Open parents show "[-]" and their children appear right after them.
		assertEquals(Arrays.asList("뿌리(Root)", "[-] A", "a1", "[-] a2", "x", "B"), rows(run, list));
		list.loadTree("not a tree"); // unreadable text keeps the rows shown
		assertEquals(6, rows(run, list).size());
		// Row 2 is a1: a leaf only takes the focus.
		list.toggleNode(2); // a leaf: selected, nothing folds
		assertEquals(2, list.focusPosition);
		assertEquals(6, rows(run, list).size());
		// Row 1 is A; folding it hides a1, a2 and x and clears A's expanded flag.
		list.toggleNode(1);
		assertEquals(Arrays.asList("뿌리(Root)", "[+] A", "B"), rows(run, list));
		assertFalse(tree.findById(2).expanded);
	}

	static List<String> rows(AppRun run, TreeListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < run.list().getAdapter().getCount(); i++) out.add(list.getItemText(i));
		return out;
	}

	@Test
	public void getNodeAtAndGetPositionCountVisibleRowsFindByIdCountsAll() {
		FileUtil.TreeNode tree = sample();
		FileUtil.TreeNode a = tree.findById(2), a1 = tree.findById(3), x = tree.findById(5), b = tree.findById(6);
		// A folded: rows 뿌리, A, B
		assertSame(tree, tree.getNodeAt(0));
		assertSame(a, tree.getNodeAt(2));
		assertSame(b, tree.getNodeAt(3));
		assertNull(tree.getNodeAt(4));
		assertNull(tree.getNodeAt(-1));
		assertEquals(2, b.getPosition());
		// A hidden node reports the row of its nearest visible ancestor.
		assertEquals(1, a1.getPosition()); // hidden: the row of A
		assertEquals(1, x.getPosition());
		assertNull(tree.findById(-1));
		assertNull(tree.findById(7));
		// A open: rows 뿌리, A, a1, a2, B
		a.expanded = true;
		assertSame(a1, tree.getNodeAt(3));
		assertSame(b, tree.getNodeAt(5));
		assertEquals(4, b.getPosition());
		assertEquals(3, x.getPosition()); // the row of a2
		assertSame(b, tree.getNodeAt(b.getPosition() + 1));
	}

	@Test
	public void refreshIndexDropsDetachedNodesAndRenumbers() {
		FileUtil.TreeNode tree = sample();
		FileUtil.TreeNode a = tree.findById(2), a1 = tree.findById(3), a2 = tree.findById(4), b = tree.findById(6);
		// A node marked by a null parent is pruned by refreshIndex, and the rest are renumbered:
		// root 0, 뿌리 1, A 2, a1 3, B 4.
		a2.parent = null; // delete, as the cut button does
		tree.refreshIndex();
		assertEquals(1, a.children.size());
		assertEquals(4, b.index);
		assertNull(tree.findById(5));
		// move B under a1, as the move does
		a1.children = new FileUtil.ArgList<>();
		a1.children.add(b);
		tree.children.remove(b);
		b.parent = a1;
		tree.refreshIndex();
		// In depth-first order B follows a1, so it keeps index 4 and now sits at depth 3.
		assertEquals(4, b.index);
		assertEquals(3, b.depth);
		a1.parent = null;
		tree.refreshIndex();
		// Once A's last child is cut, its children becomes null, not empty.
		assertNull(a.children);
		assertEquals(2, tree.children.size());
	}
}
