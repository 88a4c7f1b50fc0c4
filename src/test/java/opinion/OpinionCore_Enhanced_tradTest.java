/*
 * Tests the scorer end to end. Each test builds a fresh core through loaded(), which loads
 * dictionaries by processing an empty path. It then scores space-separated word(POS) tokens under
 * a topic ID, and checks the total and the out/<topic>.txt file. Expected values are built from
 * the character scores in the class comment.
 */
package opinion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs from the project root on the shipped dic_trad/ files. Character scores used below:
 * 好 0.6, 優 0.8, 秀 0.4, 漂 亮 美 讚 0.4, 壞 -0.8, 糟 -0.6, 糕 -0.1, 害 -0.6, 不 -0.3.
 */
class OpinionCore_Enhanced_tradTest
{
	static final double EPS=1e-9;
	
	/**
	 * Every score call writes under out, and a missing directory makes it throw, as the last test
	 * shows.
	 */
	@BeforeAll
	static void makeOut() throws Exception
	{
		Files.createDirectories(Path.of("out"));
	}
	
	static OpinionCore_Enhanced_trad loaded() throws Exception
	{
		OpinionCore_Enhanced_trad core=new OpinionCore_Enhanced_trad();
		// Processing an empty path with index 0 is what loads the dictionaries before any scoring.
		core.processOpinionDocFromFile("", 0);
		return core;
	}
	
	static double score(String doc) throws Exception
	{
		return loaded().getOpinionScore(doc, "rule");
	}
	
	@Test
	void loadsDictionariesOnce() throws Exception
	{
		PrintStream stdout=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		// Console output is captured so the reload message can be counted, and the finally block
		// restores it even when loading fails.
		System.setOut(new PrintStream(printed, true));
		OpinionCore_Enhanced_trad core;
		try
		{
			core=loaded();
			core.processOpinionDocFromFile("", 1);
		}
		finally
		{
			System.setOut(stdout);
		}
		// Across both process calls only one reload message is printed.
		assertEquals("Dictionaries Reload...", printed.toString().trim());
		// 好 is in both unigram files; the positive one wins.
		assertEquals(0.6, core.getOpinionScore("好(VH)", "load"), EPS);
		assertEquals(-0.8, core.getOpinionScore("壞(VH)", "load"), EPS);
	}
	
	@Test
	void scoresSentencesAndWritesEachToken() throws Exception
	{
		double total=loaded().getOpinionScore("這(Nep) 電影(Na) 很(Dfa) 好(VH) 。(PERIODCATEGORY) 結局(Na) 糟糕(VH) ！(EXCLANATIONCATEGORY)", "doc");
		// 糟糕 scores -0.35, the mean of 糟 at -0.6 and 糕 at -0.1.
		assertEquals(0.6-0.35, total, EPS);
		// Each token is written as word/score with its POS tag removed.
		String[] written=Files.readString(Path.of("out", "doc.txt")).trim().split(" ");
		String[] words={"這", "電影", "很", "好", "。", "結局", "糟糕", "！"};
		double[] scores={0, 0, 0, 0.6, 0, 0, -0.35, 0};
		assertEquals(words.length, written.length);
		for(int i=0; i<words.length; i++)
		{
			String[] pair=written[i].split("/");
			assertEquals(words[i], pair[0]);
			assertEquals(scores[i], Double.parseDouble(pair[1]), EPS);
		}
		// A double space gives an empty token, which scores 0.
		assertEquals(0.6-0.8, loaded().getOpinionScore("好(VH)  壞(VH)", "gap"), EPS);
	}
	
	@Test
	void debugTraceWritesEachSentenceAndItsScore() throws Exception
	{
		OpinionCore_Enhanced_trad core=loaded();
		core.setDebugMode(true);
		core.getOpinionScore("不(D) 好(VH) 。(PERIODCATEGORY) 壞(VH) ！(EXCLANATIONCATEGORY)", "debug");
		// Each sentence takes three trace lines, with its text second and its score third.
		String[] lines=Files.readString(Path.of("out", "debug.txt")).split("\n");
		assertEquals("不好。", lines[1]);
		// 不 flips 好 from 0.6 to -0.6, and its own -0.3 is not added.
		assertEquals(-0.6, Double.parseDouble(lines[2].substring("***Score=".length())), EPS);
		assertEquals("壞！", lines[4]);
		assertEquals(-0.8, Double.parseDouble(lines[5].substring("***Score=".length())), EPS);
	}
	
	@Test
	void thresholdsDecideWhetherUnknownWordsCount() throws Exception
	{
		// 美景 averages 0.2; 讚 is a single-character adjective of 0.4.
		OpinionCore_Enhanced_trad core=loaded();
		// With default thresholds neither word counts; a word threshold of 0.1 admits 美景, and a
		// character threshold of 0.3 then adds 讚.
		assertEquals(0.0, core.getOpinionScore("美景(Na) 讚(A)", "th"), EPS);
		core.setWordTH(0.1);
		assertEquals(0.2, core.getOpinionScore("美景(Na) 讚(A)", "th"), EPS);
		core.setCharTH(0.3);
		assertEquals(0.6, core.getOpinionScore("美景(Na) 讚(A)", "th"), EPS);
	}
	
	@Test
	void negationRules() throws Exception
	{
		assertEquals(-0.6, score("不(D) 好(VH)"), EPS);
		assertEquals(-0.6, score("好(VH) 不(D) 。(PERIODCATEGORY)"), EPS);
		// With no opinion word in reach, 不 keeps its own -0.3.
		assertEquals(-0.3, score("很(Dfa) 不(D) 。(PERIODCATEGORY)"), EPS);
		assertEquals(0.6, score("不(D) 不(D) 好(VH)"), EPS);
		// The comma stops 不 from reaching 好, and 不 adds nothing itself.
		assertEquals(0.6, score("不(D) ，(COMMACATEGORY) 好(VH)"), EPS);
		// The negator flips whichever opinion word is nearer.
		assertEquals(0.6+0.4-1.2, score("好(VH) 不(D) 很(Dfa) 很(Dfa) 漂亮(VH)"), EPS);
		// Here 漂亮 is nearer and flips from 0.4 to -0.4, which is the -0.8.
		assertEquals(0.6+0.4-0.8, score("好(VH) 很(Dfa) 不(D) 漂亮(VH)"), EPS);
	}
	
	@Test
	void wordTypesPickCharacterScores() throws Exception
	{
		// The digit after the tag is the word type: type 2 yields 壞, type 3 yields 好 first or
		// last, and type 6 yields 害 sign-flipped to 0.6.
		assertEquals(-0.8, score("好壞(Na)2"), EPS);
		assertEquals(0.6, score("美好(VH)3"), EPS);
		assertEquals(0.6, score("好人(Na)3"), EPS);
		assertEquals(0.6, score("除害(VA)6"), EPS);
	}
	
	@Test
	void tokenStartingWithParenthesisIsIgnored() throws Exception
	{
		// The bare (VH) token is neither scored nor written, so no empty word appears before a
		// slash.
		assertEquals(0.6-0.8, score("好(VH) (VH) 壞(VH)"), EPS);
		String written=Files.readString(Path.of("out", "rule.txt"));
		assertFalse(written.contains(" /"));
		assertTrue(written.startsWith("好/"));
	}
	
	@Test
	void unopenableOutFileThrows()
	{
		// The slash in the topic points to a subdirectory of out that does not exist, so opening
		// the output file fails.
		assertThrows(IOException.class, () -> loaded().getOpinionScore("好(VH)", "missing/doc"));
	}
}
