/**
 * Byte codes for item kinds, with values between 0 and 14 declared out of numeric order;
 * KIND_ACCESSORY (4), KIND_TREASURE (7), KIND_GEM (9) and KIND_SKILL (10) come after the others.
 */
public interface ItemKindCodes
{
 	byte KIND_NONE = 0;
 	byte KIND_CONSUMABLE = 1;
	byte KIND_WEAPON = 2;
	byte KIND_ARMOR = 3;
	byte KIND_MATERIAL = 5;
	byte KIND_QUEST = 6;
	byte KIND_MOUNT = 11;
	byte KIND_BOOK = 12;
	byte KIND_SCROLL = 13;
	byte KIND_KEY = 14;
	byte KIND_ACCESSORY = 4;
    byte KIND_TREASURE = 7;
	byte KIND_GEM = 9;
	byte KIND_SKILL = 10;
}
