7s,0
7gs,0
7mi,0
7SLX,0
7sms,0
7no,0
7IMS,0
