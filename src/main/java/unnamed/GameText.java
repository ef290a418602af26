/*
 * Holds the game's fixed English display text as public static final string arrays, with no
 * methods or instance state. Prose is pre-split into short fragments, one array element per
 * display line, so screen text is built by walking an array in order. Menus are arrays of
 * three-string rows: a label, a value shown beside it, and a "0" or "1" flag. Several arrays end
 * or begin mid-sentence, so a name or number is joined to them at run time. Position is the only
 * key into any array, so reordering entries changes which text each index selects.
 */
package unnamed;

/**
 * Serves only as a namespace for constants; nothing here needs an instance.
 */
public class GameText {

    /**
     * The single empty entry between "heroes." and "When the" splits the story into two paragraphs
     * when lines are shown in order.
     */
    public static final String[] introText = {"In the year","of our lord","1149 when","the King","returned from","the Holy Land","he knighted","six great","warriors who","had carried","him to","victory over","the infidels.","The King's","subjects","crowded into","the palace to","see him grant","power, wealth","and vast","dominions to","each of the","heroes.","","When the","knights","departed from","the palace,","five rode","to their new","lands. One of","the knights,","a Saxon,","turned his","horse toward","Sherwood","forest..."};
    public static final String[] emptyText = {""};
    public static final String[] returnArmyPrompt = {"Return army to","home county?"};
    public static final String[] brigandsText = {"Some brigands","waylay your","tax collector,","you lose half","your income."};
    public static final String[] germanKnightsText = {"3 knights","from Germany","join your","army."};
    /**
     * The last fragment stops at "army of", leaving the sentence open for a name to be appended.
     */
    public static final String[] franceInvasionText = {"3 Knights","from France","join the","army of"};
    public static final String[] sabotageText = {"Norman rogues","sabotage one","of your siege","engines."};
    /**
     * A flat pool of unrelated labels picked by position, so each index is fixed: for example, 9
     * is "Victory!", 10 is "Defeat!" and 17 is "PAUSED".
     */
    public static final String[] statusLabels = {"Treasure","Income","No Lord","Army at","Army","Garrison","Seek Passage?","You","Enemy","Victory!","Defeat!","Continue","Cost","Score","Hi score","Name","New Hi Score","PAUSED","Resume"};
    public static final String[] armyExhaustedText = {"Your Army is","exhausted and","can move no","more."};
    public static final String[] notNeighbourText = {"Not a","neighbouring","territory."};
    public static final String[] noCastleRaidText = {"No castle to","raid in this","county."};
    public static final String[] ownCastleRaidText = {"You cannot","raid your","own castle."};
    /**
     * Each row is {label, value, flag}. Every flag is "1" except the one for "Continue", which is
     * "0", and every value slot is empty.
     */
    public static final String[][] mainMenuItems = {{"New",    "", "1"}, {"Continue", "", "0"}, {"Options", "", "1"}, {"Hi scores", "", "1"}, {"Credits", "", "1"}, {"Help",   "", "1"}, {"About",   "", "1"}, {"Exit",     "", "1"}};
    /**
     * The value slots start as "Normal" and "ON", which equal difficultyNames[1] and
     * offOnStates[1], so the shown setting matches those lists by text.
     */
    public static final String[][] optionsMenuItems = {{"Difficulty", "Normal", "1"}, {"SFX", "ON", "1"}, {"Main Menu", "", "1"}};
    /**
     * offOnLabels below has the same two entries. In both, OFF sits at index 0 and ON at 1, so a
     * boolean-style index of 0 or 1 selects the text.
     */
    public static final String[] offOnStates = {"OFF", "ON"};
    public static final String[] offOnLabels = {"OFF", "ON"};
    /**
     * Order runs from easiest to hardest: index 0 "Easy", 1 "Normal", 2 "Hard".
     */
    public static final String[] difficultyNames = {"Easy", "Normal", "Hard"};
    /**
     * Nine rows, each with an empty value and flag "1".
     */
    public static final String[][] campaignMenuItems = {{"Buy Army", "", "1"}, {"Transfer Army", "", "1"}, {"Move Army", "", "1"}, {"Tournament", "", "1"}, {"Go Raiding", "", "1"}, {"Read Map", "", "1"}, {"See Friar Tuck", "", "1"}, {"Pass", "", "1"}, {"Exit", "", "1"}};
    /**
     * Five entries, with "Castle" last at index 4 after the four unit kinds.
     */
    public static final String[] troopTypes = {"Soldiers", "Archers", "Knights", "Catapult", "Castle"};
    public static final String[] yesNoOptions = {"Yes", "No"};
    public static final String[] victoryText = {"You have","defeated the","last enemy","and restored","peace. THE END."};
    /**
     * Indices 0 to 2 form the sentence frame, and "They did" at 7 reuses that frame for the other
     * side. The four degree words sit at 3 to 6 in rising order. A level from 0 to 3 plus 3 picks
     * one: level 2 gives index 5, "lots of", which reads "You did lots of damage to the castle."
     */
    public static final String[] battleResultText = {"You did","damage to","the castle.","no","a little","lots of","massive","They did"};
    /**
     * Row 0 ends at "the castle at" so a county name can follow. Rows 1 and 2 are the messages for
     * a shot that went too long and one that fell too short.
     */
    public static final String[][] siegeText = {{"You lay siege to","the castle at"},{"You aimed","too long!"},{"You aimed","too short!"}};
    public static final String[] catapultRequiredText = {"You cannot", "attack a", "castle without", "a catapult!"};
    public static final String[] tournamentIntroText = {"The Lords","gather at","Ashby to","Joust."};
    public static final String[] tournamentTooSoonText = {"But the Lords","have only just","returned from","a tournament!"};
    public static final String[] joustChoiceText = {"Would you like","to joust for",    "land or fame?"};
    public static final String[] joustChoices = {"Land", "Fame"};
    /**
     * "for " keeps a trailing space so a choice from joustChoices can follow it, for example "for
     * Land".
     */
    public static final String[] joustOutcomeText = {"You will joust","for fame.", "for ","He will joust"};
    public static final String[] opponentPromptText = {"Pick your","joust","opponent"};
    public static final String[] championText = {"The other", "Lords envy", "you. You are", "the reigning", "champion."};
    public static final String[] tournamentEndText = {"Thus ends", "your day at", "the", "tournament."};
    /**
     * Four orders, indexed 0 to 3. Help page 4 refers to them by fuller names such as "Wild
     * Retreat" and "Ferocious attack".
     */
    public static final String[] battleOrders = {"Retreat",    "Stand Firm",    "Attack",    "Missile Barrage"};
    /**
     * Six rows of fragments that are joined with names. Row 1's "garrison of " keeps a trailing
     * space before a name. Row 5 pairs verbs with prepositions ("You lose" / "to", "You take" /
     * "from") around the county and lord that go between them.
     */
    public static final String[][] battleMessages = {    {"Your garrison at", "is attacked", "by the army of"},    {"You attack the","garrison of ","at"},    {"Your army", "is present."},    {"His army", "is present."},    {"You attack the","county of"},    {"You lose","to","It had no","garrison","You take","from"}};
    public static final String[] retreatMessages = {"Enemy retreats!", "Retreat!"};
    public static final String[] defeatText = {"Your men fought", "bravely, but luck", "was not with them", "this day!", "THE END"};
    public static final String[] transferErrorText = {"You cannot","transfer men", "in a county you", "do not own!"};
    public static final String[] armySentHomeText = {"Your army has","been sent home","by the lord", "of the land."};
    public static final String[] buyCastleErrorText = {"You don't have","enough","treasure to","to buy a", "castle!"};
    public static final String[] buildCastleErrorText = {"You can't", "build a", "castle there!"};
    /**
     * Four fixed rows: aid granted, already visited this month, the Friar cannot be found, and men
     * sent to the battle.
     */
    public static final String[][] friarTexts = {    {"You seek the","Friar's aid","He agrees", "to your","request."},    {"You have", "already", "seen Friar", "this month!"},     {"You go to", "Sherwood", "Forest but","the Friar is", "no where!"},    {"Friar has", "sent", "men to","aid you in", "the battle."}};
    public static final String[] creditsCopyrightText = {"Robin Hood:", "Defender", "Of The Crown", "Version 1.1.7", "", "@ Copyright", "Example Games","Ltd 2003","","For support", "contact", "support@", "examplegames", ".example"};
    /**
     * Lines are meant to be read in order, with empty entries acting as spacer lines between the
     * credit groups.
     */
    public static final String[] creditsText = {"Robin Hood:", "Defender Of", "The Crown", "", "Version 1.1.7", "", "Produced by", "Placeholder", "Productions", "Company", "", "Producer", "John Smith", "", "Developed by", "Sample Works", "Studio Company", "", "Producer", "Alex", "Sampleton", "", "Lead", "Programmer", "Sam Doe", "", "Graphic Artist", "Chris Roe", "", "Published by", "Example Games", "Company", "", "Defender Of", "The Crown", "", "© 1986-2004", "Sample Media,", "Inc.", "Sample Media®,", "the", "Sample Media", "logo®", "Heroes Live", "Forever®", "Defender of", "the Crown®", "and Robin", "Hood:", "Defender of", "the Crown®", "are","registered", "trademarks of", "Sample Media,", "Inc. All", "Rights", "Reserved."};
    public static final String[] captureText = {"You are","captured","and pay","ransom of"};
    public static final String[] guardKillText = {"You kill","the guard","and find"};
    /**
     * Same four ladies, in the same order, as the full titles in ladyTitles, so one index serves
     * both.
     */
    public static final String[] ladyNames = {"Rebecca", "Katharine", "Anne", "Rosalind"};
    /**
     * Begins with "has kidnapped", so a name goes in front of it, and "Rescue her?" is the
     * follow-up question.
     */
    public static final String[] kidnapText = {"has kidnapped", "Rescue her?"};
    /**
     * Row 0 is "You rescue" awaiting a name. Row 1 is the three-line closing sentence.
     */
    public static final String[][] rescueText = {{"You rescue"},{"you find a power","in love greater","than the sword."}};
    public static final String[] nightApproachText = {"In the dead","of night you","approach the","castle walls..."};
    /**
     * Ten rows. The first nine line up index for index with the nine pages in helpPages, for
     * example row 4 "Battle" with page 4. "Exit Help" at index 9 has no page.
     */
    public static final String[][] helpMenuItems = {{"General", "", "1"}, {"Buy Army", "", "1"}, {"Transfer Army", "", "1"}, {"Move Army", "", "1"}, {"Battle", "", "1"}, {"Tournament", "", "1"}, {"Go Raiding", "", "1"}, {"Catapult", "", "1"}, {"Read Map", "", "1"}, {"Exit Help", "", "1"}};
    /**
     * Each inner array is one page of short lines. Page 0 maps the keypad: 2 and 8 for up and
     * down, 4 and 6 for left and right, and 5 to fire.
     */
    public static final String[][] helpPages = { 
        {"Use 2 & 8","keys for up","& down, 4 & 6","keys for left","& right. Key","5 is for fire.","On menus, use","up & down to","select and ","fire to pick.","Right Softkey","is pause."},
        {"To purchase","army use up","& down to","select, then","left or right","to buy.","Buy Castle","will allow","you to select","a county in","which to build","a castle."},
        {"Transfer men","from your","counties to","the campaign","army. Use up","& down to","select, then","left & right","to transfer.","Each county","can have a", "garrison."},
        {"Move Army","will take","you to the", "map, where","you can then","select the","county you","wish your","campaign army","to attack."},
        {"'Wild Retreat':",    "orders your",    "men to flee.",    "'Stand Firm':", "with many", "soldiers.", "'Barrage':",    "is useful with", "many Archers", "and Catapults.",    "'Ferocious", "attack': is",    "best with", "Knights."},
        {"First select", "your", "opponent.",     "Joust for", "Land or Fame.",    "Fame will put", "you in good","stead with", "Friar. Use the",    "direction keys", "to move the","lance."},
        {"Use left &",    "right to move.",    "Use down", "to block &", "Fire to",     "lunge. Kill", "the guard to", "claim the", "treasure."},
        {"Use fire key", "to power the","catapult, the", "more you", "hold down", "the fire,", "the further", "the rock goes."},
        {"Reading the", "map allows", "you to see",    "the counties.","The counties", "with the", "same colour","belong to", "the same lord.","Use direction", "keys to move", "and press", "Fire to", "return to",    "the menu."}
    };
    public static final String[] tournamentRequiredText = {"requires your", "presence at the", "tournament in", "Ashby."};
    /**
     * The 5-gold cost appears only inside the text, so a change to the real cost in game logic
     * would not update this message.
     */
    public static final String[] tournamentCostText = {"It costs 5 gold", "pieces to hold a", "jousting tournament,", "and you do not have", "that much in your", "coffers!"};
    public static final String[] exitPromptText = {"Exit game", "This will erase", "current game", "Are you sure?", "Press fire"};
    /**
     * The first two entries are separate selection prompts. The last two form one two-line
     * sentence.
     */
    public static final String[] selectPromptText = {"Select county to raid", "Select county for wager", "War rages throughout", "the land"};
    /**
     * January is at index 0, so a month number counted from 1 needs 1 subtracted.
     */
    public static final String[] monthNames = {"January", "February", "March", "April", "May", "June","July", "August","September", "October", "November", "December"};
    /**
     * Eleven entries that align index for index with characterNamesShort, for example 3 "Wolfric
     * The Wild" and "Wolfric". "Nobody" is at index 9.
     */
    public static final String[] characterNamesLong = {"Wilfred Of Ivanhoe", "Cedric", "Geoffrey", "Wolfric The Wild", "Brian de Gulbert", "Philip Malvoisin", "Reginald F. Boeuf", "Edmund The Grim", "Roger Falconbridge","Nobody", "Robin of Locksley"};
    public static final String[] characterNamesShort = {"Wilfred", "Cedric", "Geoffrey", "Wolfric", "Brian", "Philip", "Reginald", "Edmund", "Roger", "Nobody", "Robin"};
    /**
     * Repeats the first four entries of characterNamesLong, while candidateNamesShort repeats the
     * first five of characterNamesShort.
     */
    public static final String[] candidateNamesLong = { "Wilfred Of Ivanhoe", "Cedric", "Geoffrey", "Wolfric The Wild" };
    public static final String[] candidateNamesShort = { "Wilfred", "Cedric", "Geoffrey", "Wolfric", "Brian" };
    public static final String[] ladyTitles = {"Rebecca of York", "Katharine of Nottingham", "Anne of Lancashire", "Rosalind of Bedford"};
    /**
     * Rising order from "Poor" at 0 to "Strong" at 3.
     */
    public static final String[] skillLevels = {"Poor", "Average", "Good", "Strong"};
    /**
     * Each name keeps a trailing space so a level word can be appended directly, as in "Jousting "
     * + "Good".
     */
    public static final String[] skillNames = {"Swordplay ", "Jousting ", "Leadership "};
    
    //county names
    public static final String[] countyNames = {"Cornwall", "Dorset", "Hampshire", "Sussex", "Glamorgan","Clwyd", "Gloucester", "Buckingham", "Essex","Gwynedd", "Leicester", "Cambridge", "Norfolk","Lancashire", "Nottingham", "Lincolnshire", "Cumbria","Yorkshire"};

    }
