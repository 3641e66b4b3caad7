package ru.telsalor.zemgo.models;

public enum MessageType {
	PLAIN_TEXT,     //обычный текст сообщения
	VOTE,				//sms с него
	LINK,				//ссылка профиль
	SMILE,			//обычный смайл - второе поле сообщения будет пустым, в нем хранится id смайлика
	GIFT,				//если пришел подарок    
	PHOTO_COMMENT,	//комментарии к фото, дане в бд нет
	DRINK, 	    //	коктейль из бара, поле body ставит id коктейля из json
	LUNCH_INVITE, //пригласили на ланч
	LUNCH_ACCEPT, //согласились на ланч
	LUNCH_REJECT	//отменили ланч
}
