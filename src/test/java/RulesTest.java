/*
 * Calls game methods directly on one game that startGame runs to its main menu once for the whole
 * class, and checks their results by exact numbers. Every test shares that instance and JUnit
 * fixes no order among them. So each test first sets the fields its method reads, question() doing
 * so for answer and useBonus. A test that changes a lasting setting such as difficulty puts it
 * back at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on a game started to its main menu. */
public class RulesTest
{
    /**
     * Shared by all tests; whatever one test leaves in its fields is what the next one starts
     * from.
     */
    static MainCanvas game;
    static String[] strings;

    @BeforeClass
    public static void startGame() throws Exception
    {
        game = GameDriver.toMainMenu().game;
        strings = game.strings.strings;
    }

    /** A text question in a category level whose right answer is the first option. */
    static ItemState question()
    {
        // Sets afresh the fields the tests below depend on, so what an earlier test left there
        // cannot change a result.
        game.variant = 0;
        game.pickMode = -1;
        game.inGame = 1;
        game.roundMode = 0;
        game.breakTurn = false;
        game.slotCells = new int[] { 0, 1, 2, 3 };
        game.board.state.mode = 0;
        // correctOption counts from 1: with 1 here, answer(0) is right and answer(2) wrong, as the
        // points test shows.
        game.board.state.correctOption = 1;
        game.board.state.optionActive = new int[] { 1, 1, 1, 1 };
        game.gameData.slotCount = 0;
        // hintsLeft is the base of a right answer's points, so each question starts again from 10.
        game.hintsLeft = 10;
        return game.gameData.items[0];
    }

    @Test
    public void pointsAreHintsLeftTimesComboChangedByDifficulty()
    {
        ItemState player = question();
        player.hits = 0;
        player.speed = 1;
        game.difficulty = MainCanvas.difficultyNormal;
        // Normal: the combo goes from 1 to 2 and the points are 10 hints left times 2, which is
        // 20; roundState 1 marks a right answer.
        game.answer(0);
        assertEquals(2, player.speed);
        assertEquals(20, player.hits);
        assertEquals(1, game.roundState);

        question();
        game.hintsLeft = 5;
        // question() leaves speed alone, so the combo of 2 from above is still set; hard with 5
        // hints left adds 6 and leaves the combo at 1.
        game.difficulty = MainCanvas.difficultyHard;
        game.answer(0);
        assertEquals(1, player.speed);
        assertEquals(26, player.hits);

        question();
        game.difficulty = MainCanvas.difficultyEasy;
        game.answer(0);
        // Easy, from the combo of 1 that hard left, adds 18 for 10 hints left, taking hits from 26
        // to 44; normal gave 20 from the same position.
        assertEquals(26 + 9 * 2, player.hits);

        question();
        // Index 2 is wrong: roundState becomes 2, the combo falls back to 1 and no points are
        // added.
        game.answer(2);
        assertEquals(2, game.roundState);
        assertEquals(1, player.speed);
        assertEquals(44, player.hits);
        // Puts back normal difficulty for the tests that run after this one on the shared game.
        game.difficulty = MainCanvas.difficultyNormal;
    }

    @Test
    public void aWagerIsWonWithARightAnswerAndLostWithAWrongOne()
    {
        ItemState player = question();
        player.hits = 100;
        // With breakTurn set, the answer settles a wager of typedValue instead of earning hint
        // points: a right answer adds exactly 30, taking hits from 100 to 130.
        game.breakTurn = true;
        game.typedValue = 30;
        game.answer(0);
        assertEquals(130, player.hits);
        question();
        game.breakTurn = true;
        // question() keeps hits, so the wrong answer takes the same 30 back off 130, and the
        // wrapped board lines then state the amount.
        game.answer(1);
        assertEquals(100, player.hits);
        assertTrue(game.board.wrappedLines.contains(strings[95] + " 30 " + strings[48]));
    }

    @Test
    public void jokersAreSpentOnce()
    {
        question();
        game.board.state.correctOption = 3;
        game.gameData.stats[0].x = 7;
        // With correctOption 3, bonus 9 turns off indices 0 and 1, keeps the right index 2 and
        // index 3 on, and lowers stats[0].x from 7 to 3.
        game.useBonus(9);
        assertArrayEquals(new int[] { 0, 0, 1, 1 }, game.board.state.optionActive);
        assertEquals(3, game.gameData.stats[0].x);
        game.board.state.optionActive = new int[] { 1, 1, 1, 1 };
        // A second bonus 9 in the same question turns nothing off, so the reset array stays all
        // on.
        game.useBonus(9);
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, game.board.state.optionActive);

        // Bonus 7 ends the round as a right answer would, with roundState 1, and lowers stats[0].x
        // to 2. Bonus 8 then sets hintsLeft back to 10 and brings stats[0].x to 0.
        game.useBonus(7);
        assertEquals(1, game.roundState);
        assertEquals(2, game.gameData.stats[0].x);
        game.hintsLeft = 3;
        game.useBonus(8);
        assertEquals(10, game.hintsLeft);
        assertEquals(0, game.gameData.stats[0].x);
    }

    @Test
    public void aKnockOutPlayerLosesALifePerMissAndIsOutAtNone()
    {
        game.pickMode = 0;
        game.gameData.setItemCount(2);
        game.gameData.slotCount = 1;
        // After applyPenalty(1), items[1].level holds 3, the number of misses below that puts
        // player index 1 out.
        game.applyPenalty(1);
        assertEquals(3, game.gameData.items[1].level);
        for (int miss = 0; miss < 3; miss++)
        {
            // checkRoundEnd gives 1 before each miss while both players are still in.
            assertEquals(1, game.checkRoundEnd(1, 80));
            game.applyPenalty(miss == 0 ? 2 : 4);
        }
        assertFalse(game.gameData.items[1].active);
        assertEquals(1, game.gameData.itemCount);
        // With one player left, checkRoundEnd gives 2 and chosenIndex is the one still in, index
        // 0.
        assertEquals(2, game.checkRoundEnd(1, 80));
        assertEquals(0, game.chosenIndex);
    }

    @Test
    public void theTimedRankingGoesByRightAnswersThenTimeAndATieHasNoWinner()
    {
        game.pickMode = 1;
        game.gameData.setItemCount(3);
        ItemState[] items = game.gameData.items;
        items[0].score = 2;
        items[1].score = 5;
        items[1].timeLeft = -9000;
        items[2].score = 5;
        items[2].timeLeft = -4000;
        int[] order = new int[3];
        int[] ranks = new int[3];
        game.gameData.rankItems(3, order, ranks);
        // order lists item indices best first. Item 2 (score 5, timeLeft -4000) comes before item
        // 1 (5, -9000), which comes before item 0 (2). So equal scores are split by the larger
        // timeLeft.
        assertArrayEquals(new int[] { 2, 1, 0 }, order);
        assertArrayEquals(new int[] { 0, 1, 2 }, ranks);
        items[1].timeLeft = -4000;
        game.gameData.rankItems(3, order, ranks);
        // Equal score and timeLeft share rank 0, and the item after them gets rank 1, not 2.
        assertArrayEquals(new int[] { 0, 0, 1 }, ranks);

        items[1].hits = 40;
        items[2].hits = 30;
        // Items 1 and 2 still tie on score and timeLeft, so hits decide: 40 against 30 ends the
        // game with 2 and makes index 1 the winner.
        assertEquals(2, game.checkRoundEnd(5, 5));
        assertEquals(1, game.chosenIndex);
        items[2].hits = 40;
        // With hits equal too, there is no winner and the result is -1. With the first argument
        // below the second, as in 4 and 5, the game goes on with 1.
        assertEquals(-1, game.checkRoundEnd(5, 5));
        assertEquals(1, game.checkRoundEnd(4, 5));
    }

    @Test
    public void theEntryIsCheckedForNameAndPassword()
    {
        GameProgress progress = game.gameData;
        // 'kat' is refused with strings[146], though the same note passes once the name is 'kate'.
        progress.playerName = "kat";
        progress.note = "gadj";
        assertFalse(game.validateEntry());
        assertEquals(strings[146], game.statusText);
        progress.playerName = "kate";
        // An empty note and a three-character one are refused with different messages,
        // strings[147] and strings[149].
        progress.note = "";
        assertFalse(game.validateEntry());
        assertEquals(strings[147], game.statusText);
        progress.note = "gad";
        assertFalse(game.validateEntry());
        assertEquals(strings[149], game.statusText);
        progress.note = "gadj";
        assertTrue(game.validateEntry());
    }

    @Test
    public void multiTapCyclesARepeatedKeyAndTheSoftKeyDeletes()
    {
        // The same key code twice cycles its letter to k; a different code then starts a new
        // letter, giving ka.
        game.startInput("");
        game.handleTyping(0x1000, false, 4);
        game.handleTyping(0x1000, false, 4);
        game.handleTyping(0x100, false, 4);
        assertEquals("ka", game.inputBuffer.toString());
        // The soft-key code deletes the last letter, leaving k.
        game.handleTyping(0x80000, false, 4);
        assertEquals("k", game.inputBuffer.toString());
        game.startInput("+");
        // With the second argument true, three presses of the same code 20 ms apart do not cycle
        // letters; the buffer ends as +55.
        game.handleTyping(0x1000, true, 3);
        GameDriver.sleep(20);
        game.handleTyping(0x1000, true, 3);
        GameDriver.sleep(20);
        game.handleTyping(0x1000, true, 3);
        assertEquals("+55", game.inputBuffer.toString());
    }

    @Test
    public void scoreServerErrorsEndInTheirMessages() throws Exception
    {
        ScoreServer server = ScoreServer.start(0);
        int port = server.http.getAddress().getPort();
        // The name is registered with gadj, while the entry sends its note nope as the password,
        // so the server answers WRONG_PASSWORD.
        server.passwords.put("kate", "gadj");
        game.gameData.playerName = "kate";
        game.gameData.note = "nope";
        game.gameData.separator = "+46";
        game.serverHost = "127.0.0.1:" + port;
        assertFalse(game.registerScore());
        // The server's error code appears in brackets between strings[150] and the | before
        // strings[50].
        assertEquals(strings[150] + "(" + ScoreServer.WRONG_PASSWORD + ")|" + strings[50], game.statusText);
        server.stop();
        // After stop, no reply comes, so the same message appears without a code.
        assertFalse(game.fetchScores());
        assertEquals(strings[150] + "|" + strings[50], game.statusText);
    }

    @Test
    public void categoriesAreFoundFromTheirBounds()
    {
        // Category 4 covers 25 entries after the 120 before it, the same 120 that otherCount
        // holds.
        assertEquals(25, game.board.catBoundSpan(4));
        assertEquals(120, game.board.catBoundBefore(4));
        assertEquals(120, game.board.otherCount);
        assertEquals(1, game.board.tierFor(35));
        assertEquals(3, game.board.tierFor(100));
        // tf_cat.txt is shorter than cat.txt, whose bytes must not add categories to it
        assertEquals(4, game.board.tfCatBounds.size());
    }

    @Test
    public void aQuestionWithMultiByteCharactersLoads()
    {
        game.board.loadQuestion(0, 4);
        // The ellipsis ending is three bytes in UTF-8, so this matches only when the loader
        // decodes multi-byte sequences into single chars.
        assertEquals("A long sum is on the board. You\u2026", game.board.state.text);
        assertEquals("try a new way", game.board.state.options[3]);
    }

    /**
     * The timeout turns a layout that never finishes into a failure.
     */
    @Test(timeout = 20000)
    public void longAnswersBreakAtASpaceOrWhereTheLineIsFull()
    {
        QuestionState state = game.board.state;
        // Option 3 is off, leaving options 0 and 2 as one long word with no space and option 1 as
        // short words.
        state.optionActive = new int[] { 1, 1, 1, 0 };
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        state.options[0] = word;
        String words = "ab cd ef gh ij kl mn op qr st uv wx yz ab cd ef gh ij kl mn op";
        state.options[1] = words;
        state.options[2] = word;
        game.board.layoutOptions(null, 0);
        // Room for an option line: the board width less tileSpan and less the width of sprite
        // frame 15.
        int room = game.board.width - MainCanvas.tileSpan - game.spriteSheet.frameWidth(15);
        short[] glyphs = game.stringToGlyphs(word, 0);
        // For each unbroken word, the kept prefix is the longest that fits: its glyphs measure
        // within room, and one more character would exceed it.
        for (int option = 0; option <= 2; option += 2)
        {
            int length = state.options[option].length();
            assertTrue(word.startsWith(state.options[option]));
            assertTrue(game.measureGlyphRange(glyphs, 0, length, 0) <= room);
            assertTrue(game.measureGlyphRange(glyphs, 0, length + 1, 0) > room);
        }
        String line = state.options[1];
        // The spaced option is cut at a word boundary: the kept line ends on a space or stops just
        // before one.
        assertTrue(words.startsWith(line) && (line.endsWith(" ") || words.charAt(line.length()) == ' '));
    }

    @Test
    public void pickingDrawsDistinctIndicesOrNothingFromATooSmallPool()
    {
        int[] picks = new int[120];
        // Drawing all 25 from a pool of 25 must give every index exactly once, which the seen
        // array checks.
        assertEquals(1, game.board.pickIndices(25, 25, picks, false));
        boolean[] seen = new boolean[25];
        for (int i = 0; i < 25; i++)
        {
            assertFalse(seen[picks[i]]);
            seen[picks[i]] = true;
        }
        int[] before = picks.clone();
        // Asking for 26 from 25 returns 0 and writes nothing, as the copy shows.
        assertEquals(0, game.board.pickIndices(26, 25, picks, false));
        assertArrayEquals(before, picks);
        game.board.pickIndices(2, 4, picks, true);
        assertEquals(picks[0] + 4, picks[4]);
        assertEquals(0, picks[5] % 5);
    }

    @Test
    public void utf8DecodingRejectsWhatACharCannotHold() throws Exception
    {
        assertEquals("a\u00e9\u20ac", Utf8Decoder.decode(new byte[] { 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC }));
        // Four bytes encode a code point above U+FFFF, which needs two chars, so the decoder
        // refuses it.
        expect(new byte[] { (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80 }, "Non UCS-2 characters are not supported.");
        // 0x80 is a continuation byte and cannot start a sequence.
        expect(new byte[] { (byte) 0x80 }, "Invalid start byte for UTF-8 sequence.");
        // A three-byte lead followed by only one more byte runs out of input.
        expect(new byte[] { (byte) 0xE2, (byte) 0x82 }, "Not enough data.");
        // 'a' lacks the 10xxxxxx form a continuation byte needs.
        expect(new byte[] { (byte) 0xC3, 'a' }, "Invalid byte in UTF-8 sequence.");
    }

    static void expect(byte[] bytes, String message)
    {
        try
        {
            Utf8Decoder.decode(bytes);
            // fail throws AssertionError, an Error and not an Exception, so the catch below lets
            // it through and a decode that succeeds fails the test.
            fail("decoded " + message);
        }
        catch (Exception e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
