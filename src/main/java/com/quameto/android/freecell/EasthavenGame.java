/*
 * Sets up an Easthaven-style solitaire layout and its rules, and plugs them into a shared
 * card-game activity held in A. init must run first: it fixes card size, deck counts and the
 * suit-compatibility table that every later rule reads. onCreateDecks then lays out a stock, four
 * home decks and seven dealt columns. onCreateAllCards and onDealCards fill them, and the click,
 * drag and auto-home hooks use isCardAcceptable as the single placement rule. A stock click deals
 * one face-up card onto every column.
 */
package com.quameto.android.freecell;

import java.util.ArrayList;

public class EasthavenGame extends ExternalGame {

	@Override
	public void init(StubActivity ca) {
		A = ca;
	
    	// Suits 0 and 3 form one group and 1 and 2 the other; an entry is true only when the two
    	// suits come from different groups, and columns build down by alternating between groups.
    	boolean[][] _sMap = new boolean[][]{
    			{false, true, true, false}, 
    			{true, false, false, true}, 
    			{true, false, false, true}, 
    			{false, true, true, false}};
    	A.suitMap = _sMap;	
    	
    		CardGameActivity.CARD_HEIGHT = 90;
    		CardGameActivity.CARD_WIDTH = 60;
    		A.DEALED_DECKS		= 7;
    		A.DECKS_GAP_X		= 8;
    		A.DECKS_GAP_X_UP		= 8;
            A.DECKS_GAP_Y 		= 5;
            A.SUITS_COUNT 		= 4;
            A.VALUES_COUNT 		= 13;
            A.HOME_DECKS 	= 4;
            

            // 4 suits times 13 values gives 52, the total that isGameFinished compares the home
            // decks against.
            A.CARDS_COUNT = A.SUITS_COUNT * A.VALUES_COUNT;
	}
	
	@Override
	public void onCreateDecks() {
		
		// Spreads seven card widths over the screen with eight equal gaps; for example, a
		// 480-pixel screen with 60-pixel cards gives (480 - 420) / 8 = 7, so each column step is
		// 67.
		A.DECKS_GAP_X = (CardGameActivity.SCREEN_WIDTH - 
				(CardGameActivity.CARD_WIDTH * 7)) / 8;
		
		int CARD_STEP_X = CardGameActivity.CARD_WIDTH + A.DECKS_GAP_X;
		int CARD_STEP_Y = CardGameActivity.CARD_HEIGHT + A.DECKS_GAP_Y;

		int originLeft = A.DECKS_GAP_X;
		int originX = originLeft;
		int originY = A.DECKS_GAP_Y;

        A.homeDecks = new SolitaireDeckRef[A.HOME_DECKS];
        A.dealedDecks = new SolitaireDeckRef[A.DEALED_DECKS];
		
		A.baseDeck = new SolitaireDeckRef(originX, originY, 0, A);
		A.baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);		
		A.baseDeck._deckEnabled = true;
		A.baseDeck._dragEnabled = true;
		A.baseDeck._acceptsCards = false;
		A.baseDeck._autoHomeEnabled = false;
		A.baseDeck.allowLeftHanded();

		CardGameActivity.allDecks.add(A.baseDeck);
        
		A.mainLayout.removeView(A.baseDeck._attributeImage);

		// Sits on top of the stock at the same spot and is not added to allDecks here, so drops
		// and the acceptance scans in this class never see it.
		A.openedBaseDeck = new SolitaireDeckRef(originX, originY, 1, A);
		A.openedBaseDeck.setDeckDirections(0, 0, 0.2f, 0.1f);		
		A.openedBaseDeck._deckEnabled = false;
		A.openedBaseDeck._dragEnabled = false;
		A.openedBaseDeck._acceptsCards = false;
		A.openedBaseDeck.allowLeftHanded();

		A.mainLayout.removeView(A.openedBaseDeck._attributeImage);

		// Home decks fill columns 6, 5, 4 and 3 from right to left, so homeDecks[0] is the
		// rightmost.
		originX += CARD_STEP_X * 6;
		for (int i = 0; i < A.homeDecks.length; i++) {
			SolitaireDeckRef dRef = new SolitaireDeckRef(originX, originY, 2, A);
			dRef.setDeckDirections(0, 0, 0, 0);		
			dRef.setDeckAttribute(2);
			dRef._deckEnabled = true;
			dRef._dragEnabled = true;
			dRef._acceptsCards = true;
			dRef._autoHomeEnabled = false;
			dRef.allowLeftHanded();
			A.homeDecks[i] = dRef;
			originX -= CARD_STEP_X;
		}
		// Added in reverse so allDecks lists the home decks from left to right on screen.
		for (int i = 0; i < A.homeDecks.length; i++) {
			CardGameActivity.allDecks.add(A.homeDecks[A.homeDecks.length - 1 - i]);
		}
		
		originX = originLeft;
		
		// The column row starts below the top row plus one extra gap; with a gap of 5 and a card
		// height of 90 it lands at 5 + 95 + 5 = 105.
		originY += CARD_STEP_Y + A.DECKS_GAP_Y;

        for (int i = 0; i < A.DEALED_DECKS; i++) {
        	SolitaireDeckRef dRef = new SolitaireDeckRef(originX, originY, 3, A);
        	dRef.setDeckAttribute(2);
        	dRef.setDeckDirections(0, 3, 0, 14);
        	dRef._deckEnabled = true;
        	dRef._dragEnabled = true;
        	dRef._acceptsCards = true;
        	dRef._autoHomeEnabled = true;
        	dRef.allowLeftHanded();

    		CardGameActivity.allDecks.add(dRef);
    		A.dealedDecks[i] = dRef;

    		originX += CARD_STEP_X;
        }
		
	}

	@Override
	public void onCreateAllCards() {
        for (int s = 0; s < A.SUITS_COUNT; s++) {
            for (int v = 0; v < A.VALUES_COUNT; v++) {
                // Values run from 0 to 12, so 0 is the ace and 12 the king in every rule below.
                SolitaireCardRef cRef = new SolitaireCardRef(s, v, 0, 0, false, A);
                A.openedBaseDeck.addCard(cRef);
            }
        }
		
	}

	@Override
	public void onDealCards() {
		// Three rounds over seven columns take 21 cards from the stock, so the stock must hold at
		// least 21. Each card starts just above the top edge of the screen, over its column.
		for (int l = 0; l < 3; l++) {
            for (int j = 0; j < A.DEALED_DECKS; j++) {
            	SolitaireCardRef dCard = A.baseDeck.getTopCard();
            	dCard.setPosition(A.dealedDecks[j]._originX, -CardGameActivity.CARD_HEIGHT - 2);
                A.baseDeck.moveCard(dCard, A.dealedDecks[j]);
            }
		}
        // Only the last card dealt to each column is turned face up; the two beneath stay face
        // down.
        for (int j = 0; j < A.DEALED_DECKS; j++) {
        	A.dealedDecks[j].getTopCard().setFacedUp(true);
		}
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		// The first home deck that accepts the card takes it, then the automatic chain of home
		// moves runs.
		for (int i = 0; i < A.HOME_DECKS; i++) {
			if (isCardAcceptable(A.homeDecks[i], card)) {
				A.moveCardToHome(A.homeDecks[i], card);
				A.autoHomeMove();
				break;
			}
		}
	}

	@Override
	public void onCardClick(SolitaireCardRef card) {
		
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		// A full stock of 31 after the deal gives four clicks of seven cards, then a fifth click
		// that reaches only the first three columns. The move is counted and the undo state saved
		// even when the stock was already empty.
		for (int i = 0; i < A.DEALED_DECKS; i++)
		{
			SolitaireCardRef dCard = A.baseDeck.getTopCard();
			if (dCard == null) {
				break;
			}
        	dCard.setPosition(A.dealedDecks[i]._originX, -CardGameActivity.CARD_HEIGHT - 2);
            A.baseDeck.moveCard(dCard, A.dealedDecks[i]);
            dCard.setFacedUp(true);
		}

		A.incrementUserMoves();
		A.saveUndo();
		A.autoHomeMove();

	}

	@Override
	public void onEmptyBaseClick() {
		
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deck = card._deckRef;
		// Only dealt columns have runs; on any other deck the card itself is the bottom.
		if (deck._deckType != 3) return card;
		SolitaireCardRef iCard = card;
		SolitaireCardRef bCard = null;
		int cCount = deck._cards.size();
		if (cCount == 1)
		{
			return card;
		}
		// Walks down from the top while the card below is face up, from the other suit group and
		// exactly one value higher, and stops at the lowest card of that run.
		for (int li = cCount - 1; li >= 0; li--)
		{
			if (li == 0) 
			{
				bCard = iCard;
				break;
			}
			SolitaireCardRef nCard = deck._cards.get(li - 1);
			if (nCard._isFacedUp && A.suitMap[iCard._suit][nCard._suit] && iCard._value == nCard._value - 1)
			{
				iCard = nCard;
			} else {
				bCard = iCard;
				break;
			}
		}
		
		int ix = deck._cards.indexOf(bCard);
		if (ix < 0) return null;
		int cc;
		// From the run's lowest card upward, returns the first card that some other enabled,
		// accepting deck would take. If none qualifies, the top card is returned, and it is never
		// tested itself.
		while (true) {
			cc = ix + 1;
			iCard = deck._cards.get(ix);
			if (cCount == cc) break;
			for (SolitaireDeckRef dr : CardGameActivity.allDecks)
			{
				if (dr == deck || !dr._acceptsCards || !dr._deckEnabled) continue;
				
				if (isCardAcceptable(dr, iCard)) {
					return iCard;
				}
				
			}
			ix++;
		}
		
		
		return iCard;
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef destination, SolitaireDeckRef source, int index) {
		int ix = -1;
		int ixStart = index;
		// Scans from the top of the source down to index and returns the highest position whose
		// card the destination accepts, or -1 if none does.
		int ixEnd = source._cards.size() - 1;
		while (ixEnd >= ixStart) {
			try {
				SolitaireCardRef iCard = source._cards.get(ixEnd);
				if (destination.isCardAcceptable(iCard))
				{
					ix = ixEnd;
					break;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				ix = -1;
				break;
			}
			ixEnd--;
		}
		return ix;
	}

    public boolean checkForNoMoves() {
        return false;
    }
    
    public boolean isGameFinished() {
        // Selection is cleared before counting, so a call here also drops any card the user had
        // picked up.
        A.resetSelection();
        A.initSelectedDeck();
    	int cCount = A.homeDecks[0]._cards.size() + A.homeDecks[1]._cards.size()
    			+ A.homeDecks[2]._cards.size() + A.homeDecks[3]._cards.size();
    	return (A.CARDS_COUNT == cCount);
		
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef cardRef) {
		SolitaireCardRef dCard = deckRef.getTopCard();
		int sValue = cardRef._value;
		// An empty deck gives -1, so on an empty deck of any other type the value check below can
		// never match, and dCard is not read.
		int dValue = (dCard != null) ? dCard._value : -1;
		int sSuit = cardRef._suit;
		int dSuit = (dCard != null) ? dCard._suit : sSuit;
		int dType = deckRef._deckType;
		if (dType == 2) {
			// home decks take only a top card: an ace on an empty deck, otherwise the next value of the same suit
			if (cardRef != cardRef._deckRef.getTopCard()) return false;
			if (dCard == null) return sValue == 0;
			return sSuit == dSuit && dValue + 1 == sValue;
		}
		if (dCard == null && dType == 3) {
			// empty dealed decks take only kings
			return sValue == 12;
		}
		// Example: a value-6 card goes onto a face-up value-7 card only when their suits fall in
		// different groups of suitMap.
		if (dValue == sValue + 1 && dCard._isFacedUp) {
			return A.suitMap[sSuit][dSuit];
		}
		return false;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		for (int i = 0; i < A.HOME_DECKS; i++) {
			if (isCardAcceptable(A.homeDecks[i], card)) {
				int cValue = card._value;
				// Values 0 and 1 go home at once. A value-5 card needs two other home decks whose
				// tops are from the other suit group with a value of 4 or more.
				if (cValue > 1) {
					// move automatically only when two suits of the other colour are already high enough
					int suitsCount = 0;
					for (int j = 0; j < A.HOME_DECKS && suitsCount < 2; j++) {
						if (j == i) continue;
						SolitaireCardRef hCard = A.homeDecks[j].getTopCard();
						if (hCard != null && A.suitMap[card._suit][hCard._suit] && cValue - 1 <= hCard._value) {
							suitsCount++;
						}
					}
					if (suitsCount < 2) continue;
				}
				// Returns 1 after a move and 0 when no home deck accepted the card or the safety
				// check held every candidate back.
				card.setCardState(SolitaireCardRef.NORMAL);
				A.moveCardToHome(A.homeDecks[i], card);
				return 1;
			}
		}
		return 0;
	}

	@Override
    public boolean dropCards(SolitaireCardRef startingCard) {
		return superDropCards(startingCard);
    }

	@Override
	public boolean loadUndo() {
		return superLoadUndo();
	}

	public void autoHomeMove() {
		autoHomeMove(true);
	}
	
	@Override
	public void autoHomeMove(boolean initial) {
		superAutoHomeMove(initial);
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, int _dealBy, long points, int _rotationsCount, int _movesCount, int secCount) {
		ArrayList<Integer> _achievements = new ArrayList<Integer>();
		// The point thresholds add up, so 6000 points earns all three point achievements as well
		// as the first-win one.
		if (secCount < 180) {
			_achievements.add(R.string.achievementFastSolution);  
        }  
		_achievements.add(R.string.achievementFirstWin);
        if (points >= 5000) {
        	_achievements.add(R.string.achievement5000Points);  
        }
        if (points >= 1000) {
        	_achievements.add(R.string.achievement1000Points);  
        }
        if (points >= 500) {
        	_achievements.add(R.string.achievement500Points);  
        }
        return _achievements;
	}

	@Override
	public boolean forceAutoPlacement() {
		return false;
	}



}
