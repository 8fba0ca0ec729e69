/*
 * Runs one solitaire deal. It holds the seven board columns, the four foundation stacks and the
 * deck with its visible heap, and it applies drag, tap, undo, hint and fast-finish moves to them
 * while keeping the score, the move counters and the history in step. Either constructor builds
 * the piles, from a save or from an "id/deal" string. After that, updateWithPoints and
 * updateWithTextViews must run before any move, because moves read the layout positions and write
 * the moves label. Places are coded as integers: 0 is the deck, 1 the visible heap, 3 to 6 the
 * stacks and 7 to 13 the columns. A win stops the timer, records stats and goes through an
 * optional animation to the rate popup or the won popup.
 */
package com.garsavex.solitaire98.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.game.manager.ScoreManager;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.options.RateAlgorithm;
import com.garsavex.solitaire98.popups.NewRatePopup;
import com.garsavex.solitaire98.popups.WonGamePopup;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.saves.GameSave;
import com.garsavex.solitaire98.utils.MyChronometer;
import com.garsavex.solitaire98.utils.SoundManager;
import com.garsavex.solitaire98.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GameManager {


    /**
     * Screen positions of every pile slot. This stays null until updateWithPoints stores it, and
     * drops, taps, undo, hints and fast finish all use it to map points to piles.
     */
    private InGamePositionsObject inGamePositions;

    /**
     * The three pile groups: board columns, foundation stacks, and the deck with its visible heap.
     * The perform helpers change them, and generateGameSave reads their states.
     */
    private Board board;
    private Stack stack;
    private Heap heap;

    /**
     * Deal number. It comes from the save, or is decoded from the part of the game file before the
     * slash, and it is written back into every save.
     */
    private int gameId;
    /**
     * Cards drawn per deck tap, either 1 or 3, taken from the one-card flag. It also chooses the
     * deck strategy in hint and the "cards" analytics value.
     */
    private int nbCardsType;

    /**
     * Holds the score and drives the score and timer labels. Every perform helper except
     * stack-to-stack reports its move to it.
     */
    private ScoreManager scoreManager;
    /**
     * Game multiplier passed to ScoreManager, the save and the won popup. Starting a new game from
     * the won popup passes it on increased by one.
     */
    private int multiplier;
    /**
     * Label for the move count. It stays null until updateWithTextViews runs, and incrementMoves
     * writes to it on each counted move.
     */
    private TextView movesTextView;
    private boolean vegas;
    /**
     * Action log read by undo and hint-independent saving. undo takes its last action, and
     * generateGameSave stores all actions through ScoreManager.withPoints.
     */
    private History history;
    /**
     * Counters written into each save. moves counts successful moves, undos counts undone actions,
     * hints counts animated hint requests, and smartMoves grows on every reactToClick call, even
     * when nothing moves.
     */
    private int moves;
    private int undos;
    private int hints;
    private int smartMoves;
    /**
     * Elapsed time restored from the save, or 0 for a new deal. updateWithTextViews shows it on
     * the timer label before the timer runs.
     */
    private long beginTime;
    /**
     * Deck recycles still allowed. -1 means unlimited. Otherwise it is the remaining count, and at
     * 0 the deck is drawn closed and taps on an empty deck do nothing.
     */
    private int roundsLeft;

    /**
     * Set once by handleWonGame. It stops handleWonGame from running twice and tells the stats
     * whether the game was won.
     */
    private boolean isWon;

    private SoundManager soundManager;

    private Context mContext;

    /**
     * Win animation in progress. It is non-null only from its creation in handleWonGame until its
     * end callback clears it, so onPause and onResume act on it only during that time.
     */
    private WonAnimation endAnimation;

    /**
     * Restores a game from a save. Piles, history, counters, score and rounds left all come from
     * gameSave, while isWon starts false. The deck and visible heap states are lists separated by
     * ";". The ScoreManager gets false as its last argument here, where a new deal passes true.
     */
    public GameManager(Context context, GameSave gameSave, boolean dailyChallenge) {

        mContext = context;
        gameId = gameSave.getGameID();

        board = new Board(context, gameSave.getBoardState());
        stack = new Stack(context, gameSave.getStackState());
        // This must be set before the Heap is built, because the heap receives the draw count.
        nbCardsType = gameSave.getOneCard() ? 1 : 3;
        heap = new Heap(context, gameSave.getDeckState().split(";"), gameSave.getVisibleHeapState().split(";"),
                nbCardsType);
        history = new History(gameSave.getHistory());
        vegas = gameSave.getVegas();
        isWon = false;

        moves = gameSave.getMoves();
        multiplier = gameSave.getMultiplier();
        undos = gameSave.getUndos();
        hints = gameSave.getHints();
        smartMoves = gameSave.getSmartMoves();
        beginTime = gameSave.getTime();

        roundsLeft = gameSave.getRoundsLeft();

        scoreManager = new ScoreManager(mContext,
                multiplier,
                gameSave.getScore(),
                gameSave.getVegas(),
                gameSave.getOneCard(),
                false);

        // Sounds come from the application-wide SoundManager held by SolitaireApplication, reached
        // through the application context.
        soundManager = ((SolitaireApplication) mContext.
                getApplicationContext()).getSoundManager();

        Map<String, String> params = new HashMap<>();

        // Only this constructor can report a daily challenge. The new-deal constructor reports
        // just vegas or normal.
        params.put("mode", dailyChallenge ? "dailychallenge" : (vegas ? "vegas" : "normal"));
        params.put("cards", nbCardsType == 1 ? "1card" : "3cards");
        FlurryManager.logEvent("game_start", params, false);
    }

    /**
     * Starts a fresh deal from a string of the form "id/deal". A string with no slash makes
     * split("/")[1] throw ArrayIndexOutOfBoundsException. Rounds left depend on the mode: Vegas
     * one-card gets 0 recycles, Vegas three-card gets 2, and non-Vegas gets -1 for unlimited.
     */
    public GameManager(Context context, String gameFile, boolean vegas, boolean oneCard, int mult) {
        // Integer.decode also accepts a 0x or # prefix as hexadecimal and reads a leading 0 as
        // octal, so "010/..." gives 8, not 10.
        gameId = Integer.decode(gameFile.split("/")[0]);

        String deal = gameFile.split("/")[1];

        Log.d("CreationOfGameManager", "gameId: " + gameId + " / gameFile: " + deal);
        mContext = context;
        nbCardsType = oneCard ? 1 : 3;

        // The first 28 entries, indexes 0 to 27 because copyOfRange excludes its end, go to the
        // Board, and every later entry goes to the heap deck. A full 52-card deal leaves 24 cards
        // for the deck.
        board = new Board(context, Arrays.copyOfRange(deal.split(";"), 0, 28));
        stack = new Stack(context);
        heap = new Heap(context, Arrays.copyOfRange(deal.split(";"), 28, deal.split(";").length), nbCardsType);
        history = new History();
        Log.d("HeapDeck", heap.getString());

        this.vegas = vegas;

        multiplier = mult;
        moves = 0;
        undos = 0;
        hints = 0;
        beginTime = 0;
        smartMoves = 0;

        // Example: vegas=true with oneCard=false gives roundsLeft 2, so putBackEverythingInHeap
        // allows two recycles before the deck closes.
        if (vegas && oneCard) {
            roundsLeft = 0;
        } else if (vegas && !oneCard) {
            roundsLeft = 2;
        } else {
            roundsLeft = -1;
        }

        this.vegas = vegas;
        isWon = false;
        Log.d("Now", "heap: " + heap.getString());



        // The score starts at 0. The one-card flag is rebuilt from nbCardsType, which was set from
        // oneCard above.
        scoreManager = new ScoreManager(mContext, multiplier, 0, vegas, nbCardsType == 1, true);

        SolitaireApplication application = (SolitaireApplication) mContext.getApplicationContext();

        if (application != null)
            soundManager = application.getSoundManager();

        Map<String, String> params = new HashMap<>();

        params.put("mode", vegas ? "vegas" : "normal");
        params.put("cards", nbCardsType == 1 ? "1card" : "3cards");
        FlurryManager.logEvent("game_start", params, false);
    }

    public int getHeapCount() {
        return heap.getHeapDeckCount();
    }

    public int getHeapVisibleCard() {
        return heap.getHeapVisibleCard();
    }

    public int getStack1Count() {
        return stack.getStack1Count();
    }

    public int getStack2Count() {
        return stack.getStack2Count();
    }

    public int getStack3Count() {
        return stack.getStack3Count();
    }

    public int getStack4Count() {
        return stack.getStack4Count();
    }

    /**
     * index is 1-based, from 1 to 7, while board.columns is 0-based, so column 1 is columns[0].
     */
    public int getBoardCount(int index) {
        return board.columns[index - 1].size();
    }

    /**
     * Returns the value of the last card of column index, which is 1-based. The column must not be
     * empty, or size() - 1 becomes -1 and get throws.
     */
    public int getBoardCard(int index) {
        return board.columns[index - 1].get(board.columns[index - 1].size() - 1).getValue();
    }

    public Stack getStack() {
        return stack;
    }

    public Board getBoard() {
        return board;
    }

    public Heap getHeap() {
        return heap;
    }

    public int getGameId() {
        return gameId;
    }

    public boolean getVegas() {
        return vegas;
    }

    public int getNbCardsType() {
        return nbCardsType;
    }

    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long time) {
        beginTime = time;
    }

    /**
     * Def/Maj Points
     */

    public void updateWithPoints(InGamePositionsObject inGamePositions) {
        // Keeps the positions for later hit-testing and gives each pile its own slot points. The
        // board also receives the y limit of the end layer. When no recycles remain, the deck is
        // set to its closed look on each layout update, so the closed look also holds after a
        // restore.
        this.inGamePositions = inGamePositions;
        stack.updateWithPoints(inGamePositions.getStackPoints());
        board.updateWithPoints(inGamePositions.getBoardPoints(), inGamePositions.getYEndLayer());
        heap.updateWithPoints(inGamePositions.getHeapPoints());
        if (roundsLeft == 0)
            ((MainActivity) mContext).closeDeckHeapAppearance();
    }

    public void updateWithTextViews(TextView scoreAmount, TextView animScoreAmount,
                                    MyChronometer timer, TextView movesAmount) {
        // Score, animated score and timer go to ScoreManager. The timer text starts from
        // beginTime, so a restored game shows its saved time at once.
        scoreManager.updateWithTextViews(scoreAmount, animScoreAmount, timer);
        timer.setText(Tools.formatTime(beginTime));

        // This has to run before the first move, because incrementMoves writes to this label.
        movesTextView = movesAmount;
        movesTextView.setText("" + moves);
    }

    public InGamePositionsObject getIgpo() {
        return inGamePositions;
    }

    /**
     * Game Interaction
     */

    public Point getDestinationPoint(float DX, float DY, Card card, Point fp, boolean validUndoGroup,
                                     boolean firstOfUndoGroup, boolean firstOfGroup) {

        // Handles a drop. The drop point and the card size give a target code, and the origin
        // point fp gives the source. fp is compared by identity with the points from
        // inGamePositions, so it must be one of those Point objects and not an equal copy. The
        // method returns the landing point, or null when the target refuses the card or is not a
        // stack or column, so the caller can send the card back.
        Point toReturn = null;

        int destination = inGamePositions.getIntDestinationForXY(DX, DY,
                new Point(card.getView().getWidth(), card.getView().getHeight()));

        // Codes 3 to 6 are stacks, mapped to stack index 0 to 3 by subtracting 3; for example,
        // code 5 is stack 2.
        if (destination >= 3 && destination <= 6) {
            //Destination stack

            if (fp == inGamePositions.getPointForInt(1)) {

                //Si c depuis le heap que c'est venu
                if (stack.canMoveToStack(card, destination - 3)) {

                    performHeapToStack(card, destination - 3);

                    // In this branch only, the landing point is worked out again from the drop
                    // coordinates. The other stack branches use the stack slot point for the
                    // destination code.
                    toReturn = inGamePositions.getPointDestination(DX, DY,
                            new Point(card.getView().getWidth(), card.getView().getHeight()));
                }
            } else if (inGamePositions.isAStackPoint(fp)) {
                //Si c depuis un autre endroit
                //FROM STACK TO STACK
                if (fp != inGamePositions.getPointForInt(destination)) {

                    // A stack card dropped on its own stack fails the identity check above, so
                    // nothing moves and null is returned.
                    if (stack.canMoveToStack(card, destination - 3)) {

                        performStackToStack(card, destination - 3, fp);
                        toReturn = inGamePositions.getPointForInt(destination);
                    }
                }
            } else {
                //FROM BOARD TO STACK
                //Si c depuis un autre endroit

                if (stack.canMoveToStack(card, destination - 3)) {

                    performBoardToStack(card, destination - 3, fp);
                    toReturn = inGamePositions.getPointForInt(destination);
                }
            }
        } else if (destination >= 7 && destination <= 13) {
            //Destination board

            //si c depuis heap

            if (fp == inGamePositions.getPointForInt(1)) {

                // Codes 7 to 13 map to columns 0 to 6. The landing point is read after the move,
                // so size() - 1 is already the new card's index.
                if (board.canMoveToBoard(card, destination - 7)) {

                    performHeapToBoard(card, destination - 7);

                    toReturn = board.columns[destination - 7].
                            getPositionForI(board.columns[destination - 7].size() - 1);
                }
            } else if (inGamePositions.isABoardPoint(fp)) {
                //Si c depuis la board
                //FROM BOARD TO BOARD

                if ((fp.x != inGamePositions.getPointForInt(destination).x)
                        && (board.canMoveToBoard(card, destination - 7)
                        || firstOfUndoGroup)) {
                    // Drops on the source column are refused by comparing x only, since every slot
                    // of a column shares its x. When firstOfUndoGroup is true, the move goes ahead
                    // even if canMoveToBoard refuses it.
                    performBoardToBoard(card, destination - 7, fp,
                            validUndoGroup, firstOfGroup);

                    toReturn = board.columns[destination - 7].
                            getPositionForI(board.columns[destination - 7].size() - 1);
                }

            } else if (inGamePositions.isAStackPoint(fp)) {
                //si c depuis la stack
                //FROM STACK TO BOARD
                if (board.canMoveToBoard(card, destination - 7)) {

                    // The source stack is found inside performStackToBoard by matching fp.x, so fp
                    // must sit on a stack slot.
                    performStackToBoard(card, destination - 7, fp);

                    toReturn = board.columns[destination - 7].
                            getPositionForI(board.columns[destination - 7].size() - 1);
                }
            }
        }

        return toReturn;
    }

    /**
     * Handles a tap on a card whose origin is fp. A deck tap draws or recycles. A heap or board
     * tap sends the card to the first stack that accepts it, or else to the first column that
     * does. The method returns the landing point, or null when nothing moved or after a recycle.
     */
    public Point reactToClick(Card card, Point fp, boolean validUndoGroup) {

        Point toReturn = null;

        smartMoves += 1;
        if (fp == inGamePositions.getPointForInt(0)) {
            // SI DEPUIS LE TAS

            int hasWorked = -1;

            // Three-card mode only draws here. With the deck empty, hasWorked stays -1 and the tap
            // does nothing, because this branch never recycles.
            if (nbCardsType == 3) {
                if (heap.canDrawCard()) {
                    hasWorked = heap.drawCardFromHeap(3, card);
                }

                // drawCardFromHeap returns a positive value when cards moved. That value is logged
                // with heapToHeap, and the heap computes the next visible layout.
                if (hasWorked > 0) {
                    incrementMoves();
                    history.heapToHeap(hasWorked);

                    toReturn = heap.getHeapVisiblePositionAndMoveTheRest();

                }
            } else {
                // In one-card mode, an empty deck triggers a recycle. Unlimited mode (-1) recycles
                // without counting. A limited game recycles only while roundsLeft is above 0 and
                // spends one round each time, and at 0 the tap does nothing. A recycle leaves
                // hasWorked at -1, so no move is counted and null is returned.
                if (heap.canDrawCard()) {
                    hasWorked = heap.drawCardFromHeap(1, card);
                } else if (roundsLeft == -1) {
                    heap.putBackEverythingInHeap();
                    history.putBackEverythingInHeap();
                } else if (roundsLeft > 0) {
                    heap.putBackEverythingInHeap();
                    history.putBackEverythingInHeap();
                    roundsLeft--;
                }

                if (hasWorked > 0) {
                    incrementMoves();
                    history.heapToHeap(hasWorked);

                    toReturn = heap.getHeapVisiblePositionAndMoveTheRest();

                }
            }
        } else if (fp == inGamePositions.getPointForInt(1)) {
            // Only a draggable card reacts. Stacks are tried before columns, so a card that fits
            // both goes to a stack.
            if (card.getView().isDraggable()) {
                // SI DEPUIS LE HEAP

                int stacksDestination = canGoInStacks(card);
                int boardsDestination;

                if (stacksDestination != -1) {
                    performHeapToStack(card, stacksDestination);

                    toReturn = inGamePositions.getStackPoints()[stacksDestination];
                } else if ((boardsDestination = canGoInBoards(card)) != -1) {
                    performHeapToBoard(card, boardsDestination);

                    toReturn = board.columns[boardsDestination].
                            getPositionForI(board.columns[boardsDestination].size() - 1);
                } else {
                    card.getView().noMovesAnimation();
                }
            }
        } else if (inGamePositions.isABoardPoint(fp)) {
            if (card.getView().isDraggable()) {
                // SI DEPUIS LA BOARD
                int stacksDestination = -1;

                // Only a card with nothing on top of it is offered to the stacks. A card carrying
                // others is tried on the columns only.
                if (card.getView().getNextCard() == null)
                    stacksDestination = canGoInStacks(card);

                int boardsDestination;

                if (stacksDestination != -1) {
                    performBoardToStack(card, stacksDestination, fp);

                    toReturn = inGamePositions.getStackPoints()[stacksDestination];
                } else if ((boardsDestination = canGoInBoards(card)) != -1) {
                    // firstOfGroup is passed as true, so score, move count and sound happen for
                    // this tap whatever validUndoGroup is.
                    performBoardToBoard(card, boardsDestination, fp, validUndoGroup, true);

                    toReturn = board.columns[boardsDestination].
                            getPositionForI(board.columns[boardsDestination].size() - 1);
                } else {
                    // No stack or column accepts the card, so the card plays its refusal animation
                    // and null is returned.
                    card.getView().noMovesAnimation();
                }
            }
        }

        //noinspection UnnecessaryLocalVariable
        return toReturn;
    }

    /**
     * Check State of Game
     */

    public boolean checkIfWon() {
        // The game is won when all four stacks hold 13 cards, 52 in total.
        return (getStack1Count() == 13 && getStack2Count() == 13
                && getStack3Count() == 13 && getStack4Count() == 13);
    }

    /**
     * A game is finishable when the deck and the visible heap are both empty, the board still
     * holds at least one card, and no board card is face down. The first face-down card found
     * returns false at once. An empty board also gives false.
     */
    public boolean checkIfFinishable() {

        boolean finishable = false;

        if (getHeapCount() == 0 && getHeapVisibleCard() == 0 && getBoardCount(1) + getBoardCount(2)
                + getBoardCount(3) + getBoardCount(4) + getBoardCount(5)
                + getBoardCount(6) + getBoardCount(7) != 0) {

            //noinspection UnusedAssignment,SameReturnValue
            finishable = true;

            for (int i = 0; i < 7; i++)
                for (int j = 0; j < board.columns[i].size(); j++) {
                    if (!board.columns[i].get(j).isRevealed()) {
                        //noinspection UnusedAssignment,SameReturnValue
                        finishable = false;
                        return finishable;
                    }
                }
        }

        //noinspection SameReturnValue
        return finishable;
    }

    /**
     * Fast Finish
     */

    public void fastFinish() {
        ((MainActivity) mContext).killInterface();
        ((MainActivity) mContext).lockToolbarBack();

        // The interface and the toolbar back are locked first, because the chain below moves cards
        // without user input until it ends.
        nextFastFinishCard();
    }

    /**
     * Moves one card per call: the last card of the lowest-numbered column that some stack
     * accepts. The animation's end callback calls this method again, so cards go one after
     * another, and the break keeps each call to a single card. When no column's last card fits,
     * the loop ends without scheduling anything and the chain stops.
     */
    public void nextFastFinishCard() {
        for (int i = 0; i < 7; i++) {
            if (board.columns[i].size() > 0) {

                Card nextCard = board.columns[i].get(board.columns[i].size() - 1);
                int stacksDestination = canGoInStacks(nextCard);

                if (stacksDestination != -1) {
                    soundManager.playSound(SoundManager.GameSound.HEAP);
                    // The origin point comes from the card's own view, since no touch point exists
                    // in this automatic move.
                    performBoardToStack(nextCard, stacksDestination, nextCard.getView().getFrom());

                    final Point dest = inGamePositions.getPointForInt(stacksDestination + 3);
                    // The card is raised above its siblings and a layout is requested so it draws
                    // on top while it flies to the stack.
                    nextCard.getView().getParent().bringChildToFront(nextCard.getView());
                    nextCard.getView().getParent().requestLayout();
                    // This check runs after the move, so the callback of the 52nd card runs
                    // handleWonGame instead of another step.
                    if (!checkIfWon()) {
                        ((MainActivity) mContext).goThere(nextCard.getView(), dest, new Runnable() {
                            @Override
                            public void run() {
                                nextFastFinishCard();
                            }
                        }, 0, 66);
                        break;
                    } else {
                        ((MainActivity) mContext).goThere(nextCard.getView(), dest, new Runnable() {
                            @Override
                            public void run() {
                                handleWonGame();
                            }
                        }, 0, 66);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Undo
     */

    public void undo() {

        // Reverses the last history action according to its source code (getFromWhich) and target
        // code (getToWhich). Cards go back to where they came from, and a card that the move had
        // revealed is turned face down again. Only when a branch matches is undos counted, the
        // action removed from history and passed to ScoreManager.undo, and the undo sound played.
        // A source with no matching branch leaves history unchanged.
        boolean hasDoneSomething = false;
        int goBackToPosition;

        history.completeReport();

        Action actionToUndo = history.getLastAction();

        switch (actionToUndo.getFromWhich()) {
            // Source 0 is a draw from the deck. The action's from index is handed back to the
            // heap, which undoes the draw.
            case 0:
                //Heap
                ((MainActivity) mContext).lockInterface();

                heap.putBackInHeap(actionToUndo.getFromIndex());

                hasDoneSomething = true;

                break;
            // Source 1 is a card played from the visible heap. It is taken off the column (7 to
            // 13) or the stack (3 to 6) it went to and put back on the visible heap. The default
            // branch undoes a recycle by refilling the visible heap.
            case 1:
                switch (actionToUndo.getToWhich()) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:

                        ((MainActivity) mContext).lockInterface();
                        Card boardCard = board.removeUsableVisibleCard(actionToUndo.getToWhich() - 7);
                        heap.putCardInVisibleHeapAndMove(boardCard);

                        hasDoneSomething = true;
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:

                        ((MainActivity) mContext).lockInterface();
                        Card cd = stack.removeUsableVisibleCard(actionToUndo.getToWhich() - 3);
                        heap.putCardInVisibleHeapAndMove(cd);

                        hasDoneSomething = true;
                        break;
                    default:

                        ((MainActivity) mContext).lockInterface();
                        heap.putBackEverythingInVisibleHeap();
                        // A limited game gets its round back. Going from 0 to 1 reopens the deck
                        // look that putBackEverythingInHeap closed at 0; for example, undoing the
                        // last Vegas three-card recycle restores 1.
                        if (roundsLeft != -1) {
                            roundsLeft++;
                            if (roundsLeft == 1) {
                                ((MainActivity) mContext).openDeckHeapAppearance();
                            }
                        }

                        hasDoneSomething = true;

                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:

                switch (actionToUndo.getToWhich()) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:




                        ((MainActivity) mContext).lockInterface();

                        // For stack to stack, the card is taken off the target stack and put back
                        // on the source stack, then animated to the source slot. The interface is
                        // unlocked only in the animation's end callback.
                        Card card = stack.removeUsableVisibleCard(actionToUndo.getToWhich() - 3);
                        stack.moveCardToStack(card, actionToUndo.getFromWhich() - 3);

                        ((MainActivity) mContext).goThere(card.getView(), inGamePositions.getPointForInt(actionToUndo.getFromWhich()), false, new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)mContext).unlockInterface();
                            }
                        });


                        hasDoneSomething = true;
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:



                        // For stack to column, the returning card is the column's last card. It is
                        // removed by value and color and then put back on its stack.
                        goBackToPosition = actionToUndo.getToWhich() - 7;
                        ((MainActivity) mContext).lockInterface();

                        Card neededCard = board.columns[goBackToPosition].get(board.columns[goBackToPosition].size() - 1);
                        board.removeThisCard(goBackToPosition, neededCard.getValue(), neededCard.getColor());
                        stack.moveCardToStack(neededCard, actionToUndo.getFromWhich() - 3);

                        ((MainActivity) mContext).goThere(neededCard.getView(), inGamePositions.getPointForInt(actionToUndo.getFromWhich()), false, new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)mContext).unlockInterface();
                            }
                        });

                        hasDoneSomething = true;
                        break;
                }

                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:


                switch (actionToUndo.getToWhich()) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:




                        Card usedCard;

                        ((MainActivity) mContext).lockInterface();
                        // This branch reverses a column-to-stack move.
                        usedCard = stack.removeUsableVisibleCard(actionToUndo.getToWhich() - 3);

                        // hideLastCard must run before the card goes back, so that it turns over
                        // the column's old last card and not the returning one.
                        if (actionToUndo.isRevealed())
                            board.hideLastCard(actionToUndo.getFromWhich() - 7);

                        // The returning card is raised and a layout is requested so it draws over
                        // the column while it animates back.
                        usedCard.getView().getParent().bringChildToFront(usedCard.getView());
                        usedCard.getView().getParent().requestLayout();
                        board.moveCardToBoard(usedCard, actionToUndo.getFromWhich() - 7);

                        BoardColumn c = board.columns[actionToUndo.getFromWhich() - 7];

                        Log.d("FUCKK", "" + c.size());
                        Log.d("FUCKK", "" + c.get(c.size() - 1).isRevealed());

                        ((MainActivity) mContext).goThere(usedCard.getView(), board.columns[actionToUndo.getFromWhich() - 7].getPositionForI(board.columns[actionToUndo.getFromWhich() - 7].size() - 1), false, new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)mContext).unlockInterface();
                            }
                        });

                        hasDoneSomething = true;

                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:



                        goBackToPosition = actionToUndo.getToWhich() - 7;

                        ((MainActivity) mContext).lockInterface();

                        // removeThisCard returns the moved card together with any cards that were
                        // placed on it.
                        Card[] neededCards = board.removeThisCard(goBackToPosition, actionToUndo.getValue(), actionToUndo.getColor());

                        // A single card returns alone with the same steps as the stack case above.
                        if (neededCards.length == 1) {

                            Card card = neededCards[0];

                            if (actionToUndo.isRevealed())
                                board.hideLastCard(actionToUndo.getFromWhich() - 7);

                            card.getView().getParent().bringChildToFront(card.getView());
                            card.getView().getParent().requestLayout();
                            board.moveCardToBoard(card, actionToUndo.getFromWhich() - 7);

                            BoardColumn column = board.columns[actionToUndo.getFromWhich() - 7];

                            Log.d("FUCKK", "" + column.size());
                            Log.d("FUCKK", "" + column.get(column.size() - 1).isRevealed());

                            ((MainActivity) mContext).goThere(card.getView(), board.columns[actionToUndo.getFromWhich() - 7].getPositionForI(board.columns[actionToUndo.getFromWhich() - 7].size() - 1), false, new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)mContext).unlockInterface();
                                }
                            });
                        }

                        else {

                            // Several cards return as one group. The card below is hidden first,
                            // then a layout built from the first card's view is dispatched to the
                            // source code.
                            if (actionToUndo.isRevealed())
                                board.hideLastCard(actionToUndo.getFromWhich() - 7);

                            RelativeLayout relativeLayout = (((MainActivity)(neededCards[0].getView().getContext()))).createRelativeLayout(neededCards[0].getView());
                            (((MainActivity)(neededCards[0].getView().getContext()))).dispatchRelativeLayout(relativeLayout, actionToUndo.getFromWhich(), 0, false);
                        }

                        hasDoneSomething = true;
                        break;

                }
        }

        // Cleanup runs only when some branch acted. The removed action goes to ScoreManager.undo,
        // which adjusts the score.
        if (hasDoneSomething) {
            undos += 1;
            scoreManager.undo(history.removeLastAction());
            soundManager.playSound(SoundManager.GameSound.UNDO);
        }

    }

    /**
     * Méthodes en rapport avec l'historique
     */

    public History getHistory() {
        return history;
    }


    /**
     * Fonctions qui peuvent être utiles
     */

    public void doubleGoThereAndReturn(final CardView cardToBoard, final Point pos,
                                       final CardView cardToStack, final Point posStack) {
        // The stack card is raised first and the board card second, so the board card ends up
        // drawn above it.
        cardToStack.getParent().bringChildToFront(cardToStack);
        cardToBoard.getParent().bringChildToFront(cardToBoard);
        cardToBoard.getParent().requestLayout();

        // Plays a hint in four steps, each 250 ms, one second in total. First the board card goes
        // to pos, then the stack card goes to posStack, then the stack card returns to its getFrom
        // point, and finally the board card returns. Each step starts from the end listener of one
        // animator of the previous pair, which works because X and Y share the same duration.
        final ObjectAnimator objectAnimatorReturnX = ObjectAnimator.ofFloat(cardToBoard,
                "translationX", cardToBoard.getFrom().x);
        objectAnimatorReturnX.setDuration(250);
        objectAnimatorReturnX.setInterpolator(new AccelerateDecelerateInterpolator());
        // The end of this last return step is the only place that unlocks the interface.
        objectAnimatorReturnX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((MainActivity) mContext).unlockInterface();
            }
        });

        final ObjectAnimator objectAnimatorReturnY = ObjectAnimator.ofFloat(cardToBoard,
                "translationY", cardToBoard.getFrom().y);
        objectAnimatorReturnY.setDuration(250);
        objectAnimatorReturnY.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator oAStackReturnX = ObjectAnimator.ofFloat(cardToStack,
                "translationX", cardToStack.getFrom().x);
        oAStackReturnX.setDuration(250);
        oAStackReturnX.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator oAStackReturnY = ObjectAnimator.ofFloat(cardToStack,
                "translationY", cardToStack.getFrom().y);
        oAStackReturnY.setDuration(250);
        oAStackReturnY.setInterpolator(new AccelerateDecelerateInterpolator());

        oAStackReturnY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorReturnX.start();
                objectAnimatorReturnY.start();
            }
        });


        final ObjectAnimator oAStackX = ObjectAnimator.ofFloat(cardToStack,
                "translationX", posStack.x);
        oAStackX.setDuration(250);
        oAStackX.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator oAStackY = ObjectAnimator.ofFloat(cardToStack,
                "translationY", posStack.y);
        oAStackY.setDuration(250);
        oAStackY.setInterpolator(new AccelerateDecelerateInterpolator());

        oAStackY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oAStackReturnX.start();
                oAStackReturnY.start();
            }
        });

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardToBoard,
                "translationX", pos.x);
        objectAnimatorX.setDuration(250);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oAStackX.start();
                oAStackY.start();
            }
        });
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardToBoard,
                "translationY", pos.y);
        objectAnimatorY.setDuration(250);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.start();

    }

    /**
     * Returns the first stack index from 0 to 3 that accepts the card, or -1 if none does. The
     * fixed order means stack 0 wins when several stacks accept.
     */
    private int canGoInStacks(Card card) {
        for (int i = 0; i < 4; i++) {
            if (stack.canMoveToStack(card, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first column from 0 to 6 that accepts the card, or -1 if none does. The fixed
     * order means lower columns win ties.
     */
    private int canGoInBoards(Card card) {
        for (int i = 0; i < 7; i++) {
            if (board.canMoveToBoard(card, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every perform helper follows the same order: change the piles, record history, update the
     * score, count the move and play a sound. Callers check that the move is legal before calling,
     * because the helpers do not check it.
     */
    private void performHeapToStack(Card card, int index) {
        stack.moveCardToStack(card, index);
        heap.removeUsableVisibleCard();

        history.heapToStack(card, index);
        scoreManager.moveHeapToStack();

        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * The source column is found by matching fp.x against the board slot points. The hidden test
     * runs before removal, while the covered card is still second to last. The flag it returns
     * says a face-down card will be exposed, and it goes into both the history and the score.
     */
    private boolean performBoardToStack(Card card, int index, Point fp) {
        boolean isGoingToFlip = false;
        stack.moveCardToStack(card, index);

        for (int i = 0; i < inGamePositions.getBoardPoints().length; i++) {
            if (inGamePositions.getBoardPoints()[i].x == fp.x) {
                isGoingToFlip = board.secondToLastCardIsHidden(i);
                board.removeThisCard(i, card.getValue(), card.getColor());
                history.boardToStack(i, index, isGoingToFlip);
                break;
            }

        }

        scoreManager.moveBoardToStack(isGoingToFlip);

        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.RELOAD);

        return isGoingToFlip;
    }

    /**
     * The heap's usable visible card is removed after the card joins the column.
     */
    private void performHeapToBoard(Card card, int index) {
        board.moveCardToBoard(card, index);
        heap.removeUsableVisibleCard();

        history.heapToBoard(card, index);
        scoreManager.moveHeapToBoard();

        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * The source stack is found by matching fp.x against the stack slot points. Only the first
     * match is used.
     */
    private void performStackToBoard(Card card, int index, Point fp) {
        board.moveCardToBoard(card, index);

        for (int i = 0; i < inGamePositions.getStackPoints().length; i++) {
            if (inGamePositions.getStackPoints()[i].x == fp.x) {
                stack.removeUsableVisibleCard(i);
                history.stackToBoard(i, index);
                break;
            }
        }

        scoreManager.moveStackToBoard();

        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * oneBeforeMovingCardsIsHidden looks at the card just below the moving card in the source
     * column, and it runs before removeThisCard lifts that card and the cards on it. When
     * validUndoGroup is true, no history entry is written here.
     */
    private boolean performBoardToBoard(Card card, int index, Point fp, boolean validUndoGroup,
                                        boolean firstOfGroup) {
        board.moveCardToBoard(card, index);
        boolean isGoingToFlip = false;
        for (int i = 0; i < inGamePositions.getBoardPoints().length; i++) {

            if (inGamePositions.getBoardPoints()[i].x == fp.x) {
                isGoingToFlip = board.oneBeforeMovingCardsIsHidden(i, card);
                board.removeThisCard(i, card.getValue(), card.getColor());

                if (!validUndoGroup)
                    history.boardToBoard(i, index, isGoingToFlip, card);

                break;
            }
        }

        // This condition is the same as !validUndoGroup || firstOfGroup. Outside a group every
        // call is counted; inside a group only the call with firstOfGroup set is counted, so the
        // group counts as one move.
        if (!validUndoGroup || (validUndoGroup && firstOfGroup)) {
            scoreManager.moveBoardToBoard(isGoingToFlip);
            incrementMoves();
            soundManager.playSound(SoundManager.GameSound.RELOAD);
        }

        return isGoingToFlip;
    }

    /**
     * Moving between stacks changes no score. Only history, the move count and the sound are
     * updated.
     */
    private void performStackToStack(Card card, int index, Point fp) {
        stack.moveCardToStack(card, index);

        for (int i = 0; i < inGamePositions.getStackPoints().length; i++) {
            if (inGamePositions.getStackPoints()[i].x == fp.x) {
                stack.removeUsableVisibleCard(i);

                history.stackToStack(i, index);

                break;
            }
        }

        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.RELOAD);
    }

    /**
     * Gestion du SaveFile
     */

    public GameSave generateGameSave() {

        // Snapshots piles, counters, timer, rounds left and history into a new GameSave. In Vegas
        // mode, scoreManager.save() runs before getScore is read for the save.
        String boardStr = board.getState();
        String deckStr = heap.getDeckState();
        String visibleStr = heap.getVisibleState();
        String stackStr = stack.getState();

        if (vegas) {
            scoreManager.save();
        }

        return new GameSave(boardStr, deckStr, visibleStr, stackStr, gameId,
                scoreManager.getScore(), moves, multiplier,
                ((MainActivity) mContext).getTimerMs(), vegas,
                nbCardsType == 1, hints, smartMoves, undos, roundsLeft,
                scoreManager.withPoints(history.getActions()));
    }

    /**
     * Interaction liée au menu
     */

    public boolean hint(boolean isAnimated, boolean countScore) {

        // Looks for one useful move in a fixed order and returns true on the first one found. The
        // order is: a column's last card to a stack; the visible heap card to a stack, then to a
        // column; a face-up card lying on a face-down one to another column; a face-up non-king at
        // index 0 to another column; a card the deck can reach; and two face-up neighbours where
        // the upper card fits a stack once the lower one moves to a column.
        if (isAnimated) {
            // With isAnimated, the interface is locked and the hints counter grows even if no hint
            // turns up. Each found hint unlocks the interface, some through an animation callback.
            // countScore charges each found hint through scoreManager.hint.
            hints += 1;
            ((MainActivity) mContext).lockInterface();
        }

        for (int i = 0; i < 7; i++) {
            if (board.columns[i].size() > 0) {
                int stacksDestination = canGoInStacks(board.columns[i].get(board.columns[i].size() - 1));
                if (stacksDestination != -1) {

                    if (isAnimated)
                        ((MainActivity) mContext).goThereAndBack(board.columns[i].get(board.columns[i].size() - 1).getView(), inGamePositions.getPointForInt(stacksDestination + 3), new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mContext).unlockInterface();
                            }
                        });

                    if (countScore)
                        scoreManager.hint();

                    return true;
                }
            }
        }

        // A null usable card skips both heap checks and moves on to the board searches.
        Card cd = heap.getUsableVisibleCard();

        if (cd != null) {
            int stacksDestination = canGoInStacks(cd);
            if (stacksDestination != -1) {

                if (isAnimated)
                    ((MainActivity) mContext).goThereAndBack(cd.getView(), inGamePositions.getPointForInt(stacksDestination + 3), new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) mContext).unlockInterface();
                        }
                    });

                if (countScore)
                    scoreManager.hint();

                return true;
            }
        }

        if (cd != null) {
            int boardsDestination = canGoInBoards(cd);
            if (boardsDestination != -1) {

                if (isAnimated) {
                    ((MainActivity) mContext).goThereAndBack(
                            cd.getView(),
                            board.columns[boardsDestination].getPositionForI(
                                    board.columns[boardsDestination].size()
                            ),new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) mContext).unlockInterface();
                                }
                            }
                    );
                }

                if (countScore)
                    scoreManager.hint();

                return true;
            }
        }

        boolean hinted = false;

        // j is the first face-up card that sits on a face-down card at j - 1, so moving it would
        // expose that card. If cards lie on it (j < size - 1), the whole run animates as one
        // layout; otherwise the single card goes out and comes back.
        for (int i = 0; i < 7; i++) {
            if (board.columns[i].size() > 0) {
                for (int j = 0; j < board.columns[i].size(); j++) {
                    if (board.columns[i].get(j).isRevealed()) {
                        if (j - 1 >= 0) {
                            if (!board.columns[i].get(j - 1).isRevealed()) {

                                int boardsDestination = canGoInBoards(board.columns[i].get(j));
                                if (boardsDestination != -1) {

                                    if (isAnimated) {
                                        if (j < board.columns[i].size() - 1) {

                                            RelativeLayout relativeLayout = (((MainActivity) mContext)).createRelativeLayout(board.columns[i].get(j).getView());
                                            (((MainActivity) mContext)).
                                                    roundTripAndDispatchLayout(
                                                            relativeLayout,
                                                            board.columns[boardsDestination].getPositionForI(
                                                                    board.columns[boardsDestination].size()
                                                            ),
                                                            i + 7
                                                    );
                                        }

                                        else {

                                            ((MainActivity) mContext).goThereAndBack(
                                                    board.columns[i].get(j).getView(),
                                                    board.columns[boardsDestination].getPositionForI(
                                                            board.columns[boardsDestination].size()
                                                    ),new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ((MainActivity)mContext).unlockInterface();
                                                        }
                                                    }
                                            );
                                        }
                                    }

                                    if (countScore)
                                        scoreManager.hint();

                                    hinted = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The inner break leaves only the card loop, so this check ends the column loop as
            // well.
            if (hinted) {
                break;
            }
        }

        if (hinted) {
            return true;
        }

        // A column whose card at index 0 is face up has no hidden cards, so moving that card would
        // empty the column. A king (value 13) is skipped there.
        for (int i = 0; i < 7; i++) {
            if (board.columns[i].size() > 0 && board.columns[i].get(0).isRevealed()) {
                if (board.columns[i].get(0).getValue() != 13) {


                    int boardsDestination = canGoInBoards(board.columns[i].get(0));
                    if (boardsDestination != -1) {
                        if (isAnimated) {

                            // size() - 1 > 0 means the column holds more than one card, so the run
                            // goes out and back as a group.
                            if (board.columns[i].size() - 1 > 0) {

                                RelativeLayout relativeLayout = (((MainActivity) mContext)).createRelativeLayout(board.columns[i].get(0).getView());
                                (((MainActivity) mContext)).
                                        roundTripAndDispatchLayout(
                                                relativeLayout,
                                                board.columns[boardsDestination].getPositionForI(
                                                        board.columns[boardsDestination].size()
                                                ),
                                                i + 7
                                        );

                            } else {
                                ((MainActivity) mContext).goThereAndBack(
                                        board.columns[i].get(0).getView(),
                                        board.columns[boardsDestination].getPositionForI(
                                                board.columns[boardsDestination].size()
                                        ),new Runnable() {
                                            @Override
                                            public void run() {
                                                ((MainActivity) mContext).unlockInterface();
                                            }
                                        }
                                );
                            }
                        }

                        if (countScore)
                            scoreManager.hint();

                        hinted = true;
                        break;
                    }
                }
            }
        }

        if (hinted) {
            return true;
        }

        // In one-card mode every deck card can be reached by drawing, so each one is tested. The
        // animation always uses the top deck card at index count - 1, pointing at the deck rather
        // than at the card that was found.
        if (nbCardsType == 1) {

            ArrayList<Card> hiddenCards = heap.getHeapDeck().list;
            for (int i = 0; i < hiddenCards.size(); i++) {
                if (canGoInStacks(hiddenCards.get(i)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "C'estheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore)
                        scoreManager.hint();

                    hinted = true;
                    break;

                } else if (canGoInBoards(hiddenCards.get(i)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "celuiheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }

                    if (countScore)
                        scoreManager.hint();

                    hinted = true;
                    break;
                }
            }
            if (hinted)
                return true;

            // Cards already on the visible heap come back within reach only through a recycle, so
            // they are tested only while rounds remain (-1, or above 0). With the deck empty,
            // MainActivity's deck-slot animation is used, since no deck card view exists to
            // animate.
            if (roundsLeft != 0) {
                ArrayList<Card> visibleCards = heap.getHeapVisible().list;
                for (int i = 0; i < visibleCards.size(); i++) {

                    if (canGoInStacks(visibleCards.get(i)) != -1) {
                        if (isAnimated) {

                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "deheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }

                            ((MainActivity) mContext).unlockInterface();
                        }

                        if (countScore)
                            scoreManager.hint();

                        hinted = true;
                        break;

                    } else if (canGoInBoards(visibleCards.get(i)) != -1) {
                        if (isAnimated) {

                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "ceuxheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }

                            ((MainActivity) mContext).unlockInterface();
                        }

                        if (countScore)
                            scoreManager.hint();

                        hinted = true;
                        break;
                    }
                }

            }
        } else if (nbCardsType == 3) {

            // A copy is made so the list used below is separate from the heap's own list.
            ArrayList<Card> hiddenCards = new ArrayList<>(heap.getHeapDeck().list);
            // Three-card mode draws in threes from the top, the last index, so only every third
            // deck card can become playable: the 3rd, 6th, 9th and so on from the top, and the last
            // group may be shorter, hence Math.min. Example: 7 deck cards give ceil(7/3.0) = 3
            // groups, checked at indexes 4, 1 and 0.
            for (int i = 0; i < Math.ceil(hiddenCards.size() / 3.0); i++) {

                int index = hiddenCards.size() - 1 - Math.min((i * 3) + 2, hiddenCards.size() - 1);
                if (canGoInStacks(hiddenCards.get(index)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "quiheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (countScore)
                        scoreManager.hint();

                    hinted = true;
                    break;

                } else if (canGoInBoards(hiddenCards.get(index)) != -1) {
                    if (isAnimated) {
                        Log.d("heapHint", "seheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }

                    if (countScore)
                        scoreManager.hint();

                    hinted = true;
                    break;
                }
            }
            if (hinted) {
                return true;
            }

            // Example of the combined scan: 2 deck cards plus 3 recycled cards give 5 entries and
            // ceil(5/3.0) = 2 groups, checked at indexes 4 - 2 = 2 and 4 - min(5, 4) = 0.
            if (roundsLeft != 0) {

                ArrayList<Card> tempAllList;
                if (hiddenCards.size() != 0) {
                    tempAllList = new ArrayList<>(hiddenCards);
                } else {
                    tempAllList = new ArrayList<>();
                }
                // The recycled waste is drawn from its bottom card, so it goes below the deck in
                // reverse order.
                ArrayList<Card> recycled = new ArrayList<>(heap.getHeapVisible().list);
                Collections.reverse(recycled);
                tempAllList.addAll(0, recycled);
                Log.d("DoubleList", "longueur: " + tempAllList.size());

                for (int i = 0; i < Math.ceil(tempAllList.size() / 3.0); i++) {
                    int index = tempAllList.size() - 1 - Math.min((i * 3) + 2, tempAllList.size() - 1);
                    if (canGoInStacks(tempAllList.get(index)) != -1) {
                        if (isAnimated) {

                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "gaveheapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }

                            ((MainActivity) mContext).unlockInterface();
                        }

                        if (countScore)
                            scoreManager.hint();

                        hinted = true;
                        break;

                    } else if (canGoInBoards(tempAllList.get(index)) != -1) {
                        if (isAnimated) {

                            if (hiddenCards.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            } else {
                                Log.d("heapHint", "!heapdeckcount: " + heap.getHeapDeckCount() + " / autre: " + heap.getHeapDeck().size() + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }

                            ((MainActivity) mContext).unlockInterface();
                        }

                        if (countScore)
                            scoreManager.hint();

                        hinted = true;
                        break;
                    }
                }
            }
        }

        if (hinted) {
            return true;
        }


        // j - 1 and j are both face up. If j - 1 fits a stack once j moves to another column, both
        // moves are shown together. A run resting on j animates as a group through
        // doubleRoundTripAndDispatch, and a lone last card uses doubleGoThereAndReturn.
        for (int i = 0; i < 7; i++) {
            if (board.columns[i].size() > 0) {
                for (int j = 0; j < board.columns[i].size(); j++) {
                    if (board.columns[i].get(j).isRevealed()) {
                        if (j - 1 >= 0) {
                            if (board.columns[i].get(j - 1).isRevealed()) {

                                int stacksDestination;

                                if ((stacksDestination = canGoInStacks(board.columns[i].get(j - 1))) != -1) {

                                    int boardsDestination;
                                    if ((boardsDestination = canGoInBoards(board.columns[i].get(j))) != -1) {
                                        if (isAnimated) {
                                            if (j < board.columns[i].size() - 1) {

                                                CardView cardToStack = board.columns[i].get(j - 1).getView();
                                                RelativeLayout relativeLayout = (((MainActivity) mContext)).createRelativeLayout(board.columns[i].get(j).getView());
                                                (((MainActivity) mContext)).
                                                        doubleRoundTripAndDispatch(
                                                                relativeLayout,
                                                                board.columns[boardsDestination].getPositionForI(
                                                                        board.columns[boardsDestination].size()
                                                                ),
                                                                i + 7,
                                                                cardToStack, inGamePositions.getPointForInt(stacksDestination + 3)
                                                        );
                                            } else {

                                                doubleGoThereAndReturn(
                                                        board.columns[i].get(j).getView(),
                                                        board.columns[boardsDestination].getPositionForI(
                                                                board.columns[boardsDestination].size()
                                                        ),
                                                        board.columns[i].get(j - 1).getView(),
                                                        inGamePositions.getPointForInt(stacksDestination + 3)
                                                );
                                            }
                                        }

                                        if (countScore)
                                            scoreManager.hint();

                                        hinted = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (hinted) {
                break;
            }
        }

        // When no hint is found, the interface is unlocked even if isAnimated was false and this
        // method never locked it.
        if (hinted) {
            return true;
        } else {
            ((MainActivity) mContext).unlockInterface();
            return false;
        }
    }

    /**
     * Counts this game in the stats using the live timer value. The overload below takes a time
     * already read, which handleWonGame needs because it stops the timer first.
     */
    public void saveStatsToManager() {
        ((SolitaireApplication) mContext.getApplicationContext()).
                getStatsManager().countGame(mContext, vegas, nbCardsType == 1, isWon,
                scoreManager.getScore(), ((MainActivity) mContext).getTimerMs(), moves, smartMoves);
    }

    public void saveStatsToManager(long stoppedTime) {
        ((SolitaireApplication) mContext.getApplicationContext()).
                getStatsManager().countGame(mContext, vegas, nbCardsType == 1, isWon,
                scoreManager.getScore(), stoppedTime, moves, smartMoves);

    }

    /**
     * Requires updateWithTextViews to have run, since it writes to movesTextView.
     */
    private void incrementMoves() {
        moves += 1;
        movesTextView.setText("" + moves);
    }

    public void handleWonGame() {
        // isWon makes the body run once per game, even if a win is reported again, for example by
        // a drop after fast finish.
        if (!isWon)  {
            ((MainActivity)mContext).lockToolbarBack();

            // The end time is read before the timer stops, and it is then used for both the stats
            // and the popups.
            final long endTime = ((MainActivity) mContext).getTimerMs();

            ((MainActivity) mContext).timer.stop();
            ((MainActivity) mContext).timeWhenStopped = 0;

            // isWon is set before the stats call so that countGame records a win.
            isWon = true;

            saveStatsToManager(endTime);

            AppsFlyerLib.getInstance().trackEvent(mContext, "af_level_achieved", null);
            manageVictoryForAppsFlyer();

            // The stored save for this mode and card count is erased.
            FileManager.eraseSave(mContext, vegas, nbCardsType == 1);

            SharedPreferences skipSharedPref = ((MainActivity) mContext).getSharedPreferences(
                    "SOLITAIRE_ACTIVITY_PREFERENCES", Context.MODE_PRIVATE
            );

            ((MainActivity) mContext).lockInterface();
            // When skipAnimForever is set in the activity preferences, the interface is unlocked
            // and the popup step runs at once with no animation.
            boolean skipAnim = skipSharedPref.getBoolean("skipAnimForever", false);

            if (skipAnim) {
                Log.d("skip_anim", "skip animation forever");
                ((MainActivity) mContext).unlockInterface();
                handleEndedWonAnim(endTime);
            } else
            {
                // The win animation plays over the stack cards, left-handed when the right-handed
                // option is off. Its end callback clears endAnimation, unlocks the interface,
                // re-enables the game buttons and then goes on to the popups.
                endAnimation = new WonAnimation(mContext,
                        stack, !Options.isRightHandedEnabled(), new Runnable() {
                    @Override
                    public void run() {
                        endAnimation = null;
                        ((MainActivity) mContext).unlockInterface();
                        ((MainActivity) mContext).enableGameButtons();

                        handleEndedWonAnim(endTime);
                    }
                });
            }
        }
    }

    public boolean isWon() { return isWon; }

    public void onPause() {
        // Only a running win animation has a timer to pause; at any other time this call does
        // nothing. onResume mirrors it with activateTimer.
        if (endAnimation != null)
            endAnimation.pauseTimer();
    }

    public void onResume() {
        if (endAnimation != null)
            endAnimation.activateTimer();
    }

    /**
     * rateAlgo.handleWonGame runs on every win and decides whether the rate popup is due. The rate
     * popup shows only if it is due and a network is active or connecting. Otherwise an ad for
     * WON_GAME is requested and the won popup follows at once. If the rate popup is due but the
     * activity is finishing, neither popup appears.
     */
    public void handleEndedWonAnim(final long finishTimer) {

        RateAlgorithm rateAlgo = ((SolitaireApplication)
                mContext.getApplicationContext()).getRateAlgorithm();

        boolean showPopup = rateAlgo.handleWonGame(mContext);

        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        Map<String, String> params = new HashMap<>();

        params.put("mode", vegas ? "vegas" : "normal");
        params.put("cards", nbCardsType == 1 ? "1card" : "3cards");
        FlurryManager.logEvent("game_won", params, false);

        Log.d("popup_rate_ingame", "popup should show = " + showPopup);
        if (showPopup && isConnected) {
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                NewRatePopup ratePopup;
                // The first recorded victory uses the AUTOMATIC_FIRST origin, and later ones use
                // AUTOMATIC.
                if (rateAlgo.getVictoryCount(mContext) == 1) {
                    ratePopup = new NewRatePopup(mContext,
                            NewRatePopup.RateOrigin.AUTOMATIC_FIRST,
                            rateAlgo.hasRate(mContext), 0);
                } else {
                    ratePopup = new NewRatePopup(mContext,
                            NewRatePopup.RateOrigin.AUTOMATIC,
                            rateAlgo.hasRate(mContext), 0);
                }

                // The won popup comes only after the rate popup closes, and is skipped if the
                // activity is finishing by then.
                ratePopup.setCloseBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        if (!((MainActivity)mContext).isFinishing())
                            showWonPopup(finishTimer);
                    }
                });

                ratePopup.show();
            }
        } else {
            ((MainActivity)mContext).setComesFromAd();

            AdsManager.showSomething(mContext,
                    AdsManager.PlacementId.WON_GAME);

            showWonPopup(finishTimer);
        }
    }

    private void showWonPopup(long finishTimer) {

        WonGamePopup popup = new WonGamePopup(mContext, vegas,
                nbCardsType == 1, finishTimer,
                scoreManager.getScore(), moves, multiplier);

        popup.setRestartBehaviour(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mContext).restartThisGame();
            }
        });

        // A new game from the won popup raises the multiplier by one; for example, a game won at
        // multiplier 3 starts the next game at 4.
        popup.setNewGameBehaviour(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mContext).startNewGame(multiplier + 1);
            }
        });

        popup.show();
    }

    /**
     * Fonctions spéciales gérant le Heap
     */

    public void putBackEverythingInHeap() {
        // Moves the visible heap back into the deck. With roundsLeft at 0 nothing happens; with -1
        // it always recycles; otherwise each recycle costs one round, and reaching 0 closes the
        // deck look. Example: Vegas three-card starts at 2, so the second recycle brings it to 0.
        // No move is counted here.
        if (roundsLeft != 0) {

            heap.putBackEverythingInHeap();
            history.putBackEverythingInHeap();

            if (roundsLeft != -1) {
                roundsLeft--;
                if (roundsLeft == 0) {

                    ((MainActivity) mContext).closeDeckHeapAppearance();
                }
            }
        }
    }

    /**
     * Fonction de dégonage des valeurs Multiplier
     */

    public int getMultiplier() {
        return multiplier;
    }

    /**
     * Keeps a win counter of its own in the VictoryAfterAppsFlyer preferences, separate from the
     * stats, and sends a milestone event exactly at the 5th, 7th and 10th wins.
     */
    private void manageVictoryForAppsFlyer() {
        SharedPreferences preferences = mContext.getSharedPreferences("VictoryAfterAppsFlyer",
                Context.MODE_PRIVATE);

        int currentVictory = preferences.getInt("victory_count", 0);

        currentVictory++;

        if (currentVictory == 5) {
            AppsFlyerLib.getInstance().trackEvent(mContext, "5_games", null);
        } else if (currentVictory == 7) {
            AppsFlyerLib.getInstance().trackEvent(mContext, "7_games", null);
        } else if (currentVictory == 10) {
            AppsFlyerLib.getInstance().trackEvent(mContext, "10_games", null);
        }

        // commit() writes synchronously, so the new count is stored before this method returns.
        preferences.edit().putInt("victory_count", currentVictory).commit();
    }
}
